/*
 * Supplies a red header style for spreadsheet cells by writing its values into the style fields
 * inherited from ExcelConstant. The final fields declared here reuse the parent's names, which
 * hides the parent's fields rather than replacing them. The constructor copies each value upward,
 * so callers holding an ExcelConstant see the red scheme.
 */
package com.telvalia.excel.template;

import com.telvalia.excel.constant.ExcelConstant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

public class ExcelTemplate_Red extends ExcelConstant{
	/****************************excel单元格参数:标题*******************************/
	public final Short EXCEL_HEAD_FONT_COLOR = IndexedColors.WHITE.getIndex();
	/**
	 * Red fill with white text applies to header cells only; content cells keep the sky-blue fill
	 * set below.
	 */
	public final Short EXCEL_HEAD_FULL_COLOR = IndexedColors.RED.getIndex();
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
	 * These writes run after the field initializers, so each copied value is already set; a
	 * skipped line leaves the inherited field unchanged.
	 */
	public ExcelTemplate_Red() {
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
