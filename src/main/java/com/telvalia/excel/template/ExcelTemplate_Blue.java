/*
 * Supplies a sky-blue header style for spreadsheet cells by setting the style fields inherited
 * from ExcelConstant. Its own final fields reuse the parent's names and so hide them. The
 * constructor therefore copies each value upward, because code holding an ExcelConstant reference
 * reads only the parent's fields.
 */
package com.telvalia.excel.template;

import com.telvalia.excel.constant.ExcelConstant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

public class ExcelTemplate_Blue extends ExcelConstant{
	/****************************excel单元格参数:标题*******************************/
	public final Short EXCEL_HEAD_FONT_COLOR = IndexedColors.WHITE.getIndex();
	/**
	 * Header fill is the same sky blue as the content fill below, so only the white header font
	 * sets header cells apart.
	 */
	public final Short EXCEL_HEAD_FULL_COLOR = IndexedColors.SKY_BLUE.getIndex();
	public final String EXCEL_HEAD_FONT_NAME = "微软雅黑";
	public final Short EXCEL_HEAD_FONT_SIZE = 11;
	public final HorizontalAlignment EXCEL_HEAD_ALIGN = HorizontalAlignment.CENTER;
	/*****************************excel单元格参数:内容******************************/
	public final Short EXCEL_CONTENT_FONT_COLOR = IndexedColors.BLACK.getIndex();
	public final String EXCEL_CONTENT_FONT_NAME = "微软雅黑";
	public final Short EXCEL_CONTENT_FONT_SIZE = 11;
	public final HorizontalAlignment EXCEL_CONTENT_ALIGN = HorizontalAlignment.CENTER;
	public final Short EXCEL_CONTENT_FULL_COLOR = IndexedColors.SKY_BLUE.getIndex();
	/**
	 * Field initializers finish before this body runs, so every value copied here is already set;
	 * a field left out keeps whatever ExcelConstant gave it.
	 */
	public ExcelTemplate_Blue() {
		/****************************excel单元格参数:标题*******************************/
		super.EXCEL_HEAD_FONT_COLOR = EXCEL_HEAD_FONT_COLOR;
		super.EXCEL_HEAD_FULL_COLOR = EXCEL_HEAD_FULL_COLOR;
		super.EXCEL_HEAD_FONT_NAME = EXCEL_HEAD_FONT_NAME;
		super.EXCEL_HEAD_FONT_SIZE = EXCEL_HEAD_FONT_SIZE;
		super.EXCEL_HEAD_ALIGN = EXCEL_HEAD_ALIGN;
		/*****************************excel单元格参数:内容******************************/
		super.EXCEL_CONTENT_FONT_COLOR = EXCEL_CONTENT_FONT_COLOR;
		super.EXCEL_CONTENT_FONT_NAME = EXCEL_CONTENT_FONT_NAME;
		super.EXCEL_CONTENT_FONT_SIZE = EXCEL_CONTENT_FONT_SIZE;
		super.EXCEL_CONTENT_ALIGN = EXCEL_CONTENT_ALIGN;
		super.EXCEL_CONTENT_FULL_COLOR = EXCEL_CONTENT_FULL_COLOR;
	}
}
