/*
 * Checks ExcelUtil against workbooks built with Apache POI. The fill helper builds each workbook
 * in memory, it is written to bytes, and readExcel reads it back. The expected rows show that
 * readExcel picks the format from the file name's extension, keeps the first sheet's header, drops
 * blank rows and appends later sheets without their headers. dataToExcel writes an xls file to a
 * temporary folder, and the cell types are read back from it. Each getStrType code is pinned with
 * one example.
 */
package com.telvalia.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // 两种格式：第0行为表头，数字不带.0，空行丢弃
    // （POI写的xlsx把数字存为"30.0"，Excel写的存为"30"，所以数字只在xls上验）
    @Test
    public void readExcelBothFormats() throws Exception {
        // The same rows go through both the xlsx and the xls writer, so each reader path is
        // exercised.
        for (Workbook wb : new Workbook[]{new XSSFWorkbook(), new HSSFWorkbook()}) {
            Sheet s = wb.createSheet();
            fill(s.createRow(0), "姓名", "年龄");
            // In xls the cell is a real number 30.0, which must come back as "30".
            fill(s.createRow(1), "甲", wb instanceof HSSFWorkbook ? (Object) 30 : "30");
            // A row of empty strings counts as blank and must not appear in the result.
            fill(s.createRow(2), "", "");
            fill(s.createRow(3), "乙", "31");
            // 其余工作表跳过表头，列数取第一个工作表的
            Sheet more = wb.createSheet();
            fill(more.createRow(0), "姓名", "年龄");
            fill(more.createRow(1), "丙", "32");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            // readExcel goes by this extension, so it must match the format just written.
            String name = wb instanceof HSSFWorkbook ? "a.xls" : "a.xlsx";
            List<String> rows = new ArrayList<>();
            for (String[] r : ExcelUtil.readExcel(new ByteArrayInputStream(out.toByteArray()), name)) {
                rows.add(asList(r).toString());
            }
            // The file name is the assertion message, telling which format failed.
            assertEquals(name, "[[姓名, 年龄], [甲, 30], [乙, 31], [丙, 32]]", rows.toString());
        }
        // 其他扩展名得空表
        assertTrue(ExcelUtil.readExcel(new ByteArrayInputStream(new byte[0]), "a.csv").isEmpty());
    }

    // 第一个工作表从第2行开始时以该行为表头定列数；没有单元格的行跳过
    @Test
    public void readExcelHeaderNotAtRowZeroAndRowWithoutCells() throws Exception {
        Workbook wb = new XSSFWorkbook();
        Sheet s = wb.createSheet();
        // Rows 0 and 1 are never created, so this row is the first one the sheet has.
        fill(s.createRow(2), "姓名", "年龄");
        // Created with no cells at all; the expected output shows it skipped.
        s.createRow(3);
        fill(s.createRow(4), "甲", "30");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        List<String> rows = new ArrayList<>();
        for (String[] r : ExcelUtil.readExcel(new ByteArrayInputStream(out.toByteArray()), "a.xlsx")) {
            rows.add(asList(r).toString());
        }
        assertEquals("[[姓名, 年龄], [甲, 30]]", rows.toString());
    }

    // 按getStrType写单元格：整数、小数为数字，其余（含一位数、空值）为文本
    @Test
    public void dataToExcelTypesCells() throws Exception {
        File f = tmp.newFile("out.xls");
        assertTrue(ExcelUtil.dataToExcel(new String[]{"a", "b", "c", "d", "e"},
                asList(asList("12", "-13.5", "7", "12.5%", null)), f.getPath()));
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            Sheet s = wb.getSheetAt(0);
            assertEquals("e", s.getRow(0).getCell(4).getStringCellValue());
            Row r = s.getRow(1);
            assertEquals(12, r.getCell(0).getNumericCellValue(), 0);
            assertEquals(-13.5, r.getCell(1).getNumericCellValue(), 0);
            assertEquals("7", r.getCell(2).getStringCellValue());
            assertEquals("12.5%", r.getCell(3).getStringCellValue());
            // A null value gives a blank cell, not the text "null".
            assertEquals(CellType.BLANK, r.getCell(4).getCellTypeEnum());
        }
        // 超出int的整数如电话为数字，超过15位的身份证号为文本
        assertTrue(ExcelUtil.dataToExcel(new String[]{"a", "b"}, asList(asList("13800001111", "110101199003071234")), f.getPath()));
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            Row r = wb.getSheetAt(0).getRow(1);
            // 13800001111 is above Integer.MAX_VALUE (2147483647), yet it is still stored as a
            // number.
            assertEquals(13800001111d, r.getCell(0).getNumericCellValue(), 0);
            // Eighteen digits exceed the 15 significant digits a numeric cell keeps, so text is
            // the only form that keeps every digit.
            assertEquals("110101199003071234", r.getCell(1).getStringCellValue());
        }
    }

    // 1 整数，2 小数，3 百分比，0 其他；整数部分至少两位且首位非0
    @Test
    public void getStrType() {
        // Blank input gives null rather than the code 0.
        assertNull(ExcelUtil.getStrType(" "));
        // A leading minus sign is accepted in an integer.
        assertEquals(Integer.valueOf(1), ExcelUtil.getStrType("-12"));
        assertEquals(Integer.valueOf(2), ExcelUtil.getStrType("12.50"));
        assertEquals(Integer.valueOf(3), ExcelUtil.getStrType("12.5%"));
        assertEquals(Integer.valueOf(0), ExcelUtil.getStrType("7"));
        // Trailing letters make it "other", so the whole string has to match.
        assertEquals(Integer.valueOf(0), ExcelUtil.getStrType("12a"));
    }

    /**
     * Numbers become numeric cells through doubleValue. Every other value is cast to String, so
     * any other type throws ClassCastException.
     */
    private static void fill(Row row, Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Number) {
                row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
            } else {
                row.createCell(i).setCellValue((String) values[i]);
            }
        }
    }
}
