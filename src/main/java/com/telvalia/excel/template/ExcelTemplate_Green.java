/*
 * Supplies a sea-green header style for spreadsheet cells by writing its values into the style
 * fields inherited from ExcelConstant. The final fields declared here reuse the parent's names,
 * which hides the parent's fields rather than replacing them. Callers that see the object as an
 * ExcelConstant read the parent's copies, so the constructor must assign each one.
 */
package com.telvalia.excel.template;

import com.telvalia.excel.constant.ExcelConstant;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

public class ExcelTemplate_Green extends ExcelConstant{
	/****************************excel单元格参数:标题*******************************/
	public final Short EXCEL_HEAD_FONT_COLOR = IndexedColors.WHITE.getIndex();
	public final Short EXCEL_HEAD_FULL_COLOR = IndexedColors.SEA_GREEN.getIndex();
	public final String EXCEL_HEAD_FONT_NAME = "微软雅黑";
	/**
	 * The int constant 11 fits in a short, so Java narrows and boxes it to Short without a cast.
	 */
	public final Short EXCEL_HEAD_FONT_SIZE = 11;
	public final HorizontalAlignment EXCEL_HEAD_ALIGN = HorizontalAlignment.CENTER;
	/*****************************excel单元格参数:内容******************************/
	public final Short EXCEL_CONTENT_FONT_COLOR = IndexedColors.BLACK.getIndex();
	public final String EXCEL_CONTENT_FONT_NAME = "微软雅黑";
	public final Short EXCEL_CONTENT_FONT_SIZE = 11;
	public final HorizontalAlignment EXCEL_CONTENT_ALIGN = HorizontalAlignment.CENTER;
	/**
	 * Content fill stays sky blue, so green shows only in header cells.
	 */
	public final Short EXCEL_CONTENT_FULL_COLOR = IndexedColors.SKY_BLUE.getIndex();
	/**
	 * Runs after the inherited fields are initialised, so these writes overwrite the ExcelConstant
	 * defaults one by one.
	 */
	public ExcelTemplate_Green() {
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
