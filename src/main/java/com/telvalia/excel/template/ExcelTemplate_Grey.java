/*
 * Supplies a light-grey header style with black header text by writing its values into the style
 * fields inherited from ExcelConstant. The fields declared here share the parent's names and hide
 * them, so only the constructor's copies reach code that reads through an ExcelConstant reference.
 * Both header and content text are black here.
 */
package com.telvalia.excel.template;

import com.telvalia.excel.constant.ExcelConstant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

public class ExcelTemplate_Grey extends ExcelConstant{
	/****************************excel单元格参数:标题*******************************/
	public final Short EXCEL_HEAD_FONT_COLOR = IndexedColors.BLACK.getIndex();
	/**
	 * Header fill is a light grey, paired above with black rather than white header text; content
	 * cells still get the sky-blue fill.
	 */
	public final Short EXCEL_HEAD_FULL_COLOR = IndexedColors.GREY_25_PERCENT.getIndex();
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
	 * Each assignment targets the parent field of the same name; without these lines the hidden
	 * parent fields would keep their ExcelConstant values.
	 */
	public ExcelTemplate_Grey() {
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
