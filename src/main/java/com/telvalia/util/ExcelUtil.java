/*
 * Builds Excel workbooks for export through instance state, and reads or writes simple sheets
 * through static methods. The export calls run in this order: createBook, then createSheet for
 * each sheet, writeToSheet to fill the last sheet created, and finally saveBook. With a template,
 * the template is copied to the target path and reopened from there. Comments on its first sheet
 * mark where data starts, each new sheet is cloned from it, and saveBook removes it again before
 * writing. readExcel turns every sheet into string arrays, and dataToExcel writes a header plus
 * typed rows to a new .xls file.
 */
package com.telvalia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

@Component
public class ExcelUtil
{
	private static Logger logger = Logger.getLogger(ExcelUtil.class);
	
	// excel2003扩展名
	public static final String XLS = "xls";

	// excel2007扩展名
	public static final String XLSX = "xlsx";
	
	/**
	 * These fields carry state between the export calls, so one instance serves one workbook at a
	 * time. The data origin fields start at 0 and are only ever raised by collectComments.
	 */
	private Workbook theBook;
	private Sheet lastSheet;
	private boolean hasTemplate;
	private String filePath;
	private int firstDataRow;
	private int firstDataCol;
	
	//根据给定模板创建工作簿
	public void createBook(String templateName, String filePath) throws Exception {
		this.filePath = filePath;	
		hasTemplate = !(templateName == null || templateName.isEmpty());
		
		//按照指定模板创建工作簿
		if (hasTemplate) {
			initWork(templateName);
		} else {
			// Without a template, the format follows the suffix of the target path. With a
			// template, initWork picks it from the template name.
			theBook = filePath.endsWith("xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
		}
	}
	
	//创建工作表
	public void createSheet() throws Exception {
		if (hasTemplate) {
			//复制模板的第一个工作表
			lastSheet = theBook.cloneSheet(0);
		} else {
			lastSheet = theBook.createSheet();
		}
	}

	//读取模板并且创建工作簿
	private void initWork(String templateName) throws Exception {
		//读取模板文件流
		InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream(templateName);
		
		//打开要写入的文件流
		FileOutputStream fileOut = new FileOutputStream(handleFileName());	
		// Copies the template byte for byte to the target file in 256-byte chunks. The workbook is
		// then read from that copy, and saveBook later writes to the same path.
		byte[] buffer = new byte[256];
		int bytes = 0;
		while (bytes != -1) {
			bytes = templateStream.read(buffer);
			if (bytes != -1) {
				fileOut.write(buffer, 0, bytes);
			}
		}
		fileOut.close();
		templateStream.close();
		templateStream = new FileInputStream(filePath);
		theBook = templateName.endsWith("xlsx") ? new XSSFWorkbook(templateStream) : new HSSFWorkbook(templateStream);
		// 搜集批注
		collectComments();
	}
	
	private String handleFileName(){
		// Normalizes separators and creates any missing parent directories. For example,
		// "out/a/b.xlsx" creates "out/a".
		String fileName = filePath.replace("/", File.separator).replace("\\\\", File.separator);
		File destDir = new File(filePath.substring(0, fileName.lastIndexOf(File.separator)));
		if (!destDir.exists()) destDir.mkdirs();
		
		return fileName;
	}
	
	//统计模板的批注位置以定位数据插入点
	private void collectComments() {
		// The largest row and the largest column are taken separately over all comments. Comments
		// at B3 (row 2, col 1) and D2 (row 1, col 3) give a data origin of row 2, column 3.
		Map<CellAddress, ? extends Comment> comments = theBook.getSheetAt(0).getCellComments();
		for (Map.Entry<CellAddress, ? extends Comment> e : comments.entrySet()) {
			CellAddress loc = e.getKey();
			if (firstDataRow < loc.getRow()) {
				firstDataRow = loc.getRow();
			}
			if (firstDataCol < loc.getColumn()) {
				firstDataCol = loc.getColumn();
			}
		}
	}
	
	/**
	 * 遍历工作表
	 * @param is
	 *            输入流
	 * @param fileName
	 *            文件名
	 */
	public static List<String[]> readExcel(InputStream is, String fileName) throws IOException {
		// 检查输入流是否存在
		checkFile(is);
		// This is null for names ending in neither xls nor xlsx, or when reading fails, and the
		// result is then an empty list.
		Workbook workbook = getWorkBook(is, fileName);
		List<String[]> list = new ArrayList<String[]>();
		// 判断工作簿是否创建成功
		if (workbook != null) {
			
			// The column count comes from the first row read on sheet 0 and is reused for every
			// later sheet.
			int lastCellNum=0;
			// 遍历所有工作表
			for (int sheetNum = 0; sheetNum < workbook.getNumberOfSheets(); sheetNum++) {
				// 获得特定的sheet
				Sheet sheet = workbook.getSheetAt(sheetNum);
				if (sheet != null) {
					
					// 获得当前sheet的开始行
					int firstRowNum = sheet.getFirstRowNum();
					// 获得当前sheet的结束行
					int lastRowNum = sheet.getLastRowNum();
					
					// Sheet 0 starts at its first row, while later sheets skip their first row.
					// With both first rows at 0, sheet 0 starts at 0 and sheet 1 at 1.
					if(sheetNum == 0) --firstRowNum;
					
					String[] cells = null;
					
					// 遍历行，第一个工作表从开始行起，其余工作表跳过开始行
					for (int rowNum = firstRowNum + 1; rowNum <= lastRowNum; rowNum++) {
						// 获得当前行
						Row row = sheet.getRow(rowNum);
						if (row != null) {
							// 获得当前行的开始列
							int firstCellNum = Math.max(row.getFirstCellNum(), 0);
							// 以第一个工作表开始行的列数作为列数
							if(sheetNum == 0 && rowNum == firstRowNum + 1)
								lastCellNum = row.getPhysicalNumberOfCells();
							// Positions before the row's first cell stay null. Cells beyond the
							// shared column count are not read.
							cells = new String[lastCellNum];
							
							for (int cellNum = firstCellNum; cellNum < lastCellNum; cellNum++) {
								Cell cell = row.getCell(cellNum);
								cells[cellNum] = getCellValue(cell);
							}
							
							// A row is dropped when every value is null or empty.
							if(validateCells(cells)) {
								list.add(cells);
							}
						}
					}
				}
			}
			workbook.close();
		}
		return list;
	}
	
	public static boolean validateCells(String[] cells) {
		for(String str:cells) {
			if(str!=null&&!"".equals(str)) {
				return true;
			}
		}
		return false;
	}

	public void writeToSheet(List<List<Object>> rows, String[] header, String[][] footer) {
		// An empty or null rows list writes nothing, not even the header or footer.
		if (rows ==null || rows.size() == 0){ 
			return;
		}
		// The row width comes from the first row, so each later row needs at least that many
		// values. Values are shifted right by firstDataCol.
		int cCount = rows.get(0).size() + firstDataCol;
		// Without a template, row 0 holds the header and data starts at row 1. With a template,
		// data starts at the comment-derived row.
		int startRow = 1;
		
		//如果没有模板，需要写入标题行
		if (!hasTemplate) {
			writeHeader(header, rows.get(0).size());
		} else {
			startRow = firstDataRow; 
		}

		for (List<Object> rowValues: rows) {
			Row row = lastSheet.createRow(startRow);
			
			for(int j = firstDataCol; j < cCount; j ++){
				Object value = rowValues.get(j - firstDataCol);
				Cell cell = row.createCell(j);

				if (value != null) {

					// Booleans become two fixed words and BigDecimal becomes a number. Date and
					// any other type are written as their toString text.
					if (value instanceof Boolean) {
						cell.setCellValue((Boolean) value ? "是" : "否");
					} else if (value instanceof BigDecimal) {
						
						cell.setCellValue(((BigDecimal) value).doubleValue());
					} else if (value instanceof Date) {
						
						cell.setCellValue(value + "");
					} else {
						cell.setCellValue(value + "");
					}
				}
			}
			startRow ++;
		}

		if (footer == null) return;

		// Footer rows follow the data directly, use the same column offset, and write null entries
		// as empty text.
		for (int i = 0; i < footer.length; i++) {
			Row row = lastSheet.createRow(startRow);
			
			for(int j = 0; j < footer[i].length; j ++){
				String value = footer[i][j];
				Cell cell = row.createCell(j + firstDataCol);
				
				cell.setCellValue(value == null ? "" : value + "");
			}
			startRow ++;
		}
		
	}
	
	public void saveBook() throws Exception {
		//如果有模板，则需要删除初始表
		if (hasTemplate) {
			// After the template sheet is removed, the remaining sheets are renamed with a fixed
			// prefix plus a 1-based index. Three clones become names ending 1, 2 and 3.
			theBook.removeSheetAt(0);
			for (int i = 1; i <= theBook.getNumberOfSheets(); i ++) {
				theBook.setSheetName(i - 1, "工作表" + i);
			}
		}
		String fileName = handleFileName();
		theBook.write(new FileOutputStream(fileName));
		theBook.close();
	}
	
	//写入标题行
	private void writeHeader(String[] header, int cCount) {
		Row row = lastSheet.createRow(0);

		// The header needs at least cCount entries. The width is the byte length of the text times
		// 256 (POI's 1/256-character unit), so "Name" gives 1024.
		for(int j = 0; j < cCount; j ++){
			Object value = header[j];
			Cell cell = row.createCell(j);
			
			if (value != null) {
				cell.setCellValue(value + "");
				
				lastSheet.setColumnWidth(j, ((value + "").getBytes().length) * 256);
			}
		}
	}

	/**
	 * 检查输入流是否存在
	 * 
	 */
	private static void checkFile(InputStream is) throws IOException {
		// 判断文件是否存在
		if (null == is) {
			logger.error("文件不存在！");
			throw new FileNotFoundException("文件不存在！");
		}
	}

	/**
	 * 根据后缀名判断是2003版本还是2007版本
	 * 
	 */
	private static Workbook getWorkBook(InputStream is, String fileName) {
		// 根据后缀名判断是2003版本还是2007版本
		Workbook workbook = null;
		try {
			// "xlsx" does not end with "xls", so the two suffix checks cannot both match.
			if (fileName.endsWith(XLS)) {
				workbook = new HSSFWorkbook(is);
			} else if (fileName.endsWith(XLSX)) {
				workbook = new XSSFWorkbook(is);
			}
		} catch (IOException e) {
			logger.info(e.getMessage());
		}
		return workbook;
	}

	/**
	 * 对excel单元格数据类型进行区分的写法(如果不写判断，全部拿字符串读)
	 * 
	 */
	private static String getCellValue(Cell cell) {
		String cellValue = "";
		if (cell == null) {
			return cellValue;
		}
		// 把数字当成String来读，避免出现1读成1.0的情况
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			// This converts the cell in place, so a numeric 1 is read as "1". Formula cells yield
			// the formula text, not its result.
			cell.setCellType(Cell.CELL_TYPE_STRING);
		}
		// 判断数据的类型
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC: // 数字
			cellValue = String.valueOf(cell.getNumericCellValue());
			break;
		case Cell.CELL_TYPE_STRING: // 字符串
			cellValue = String.valueOf(cell.getStringCellValue());
			break;
		case Cell.CELL_TYPE_BOOLEAN: // Boolean
			cellValue = String.valueOf(cell.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_FORMULA: // 公式
			cellValue = String.valueOf(cell.getCellFormula());
			break;
		case Cell.CELL_TYPE_BLANK: // 空值
			cellValue = "";
			break;
		case Cell.CELL_TYPE_ERROR: // 故障
			cellValue = "非法字符";
			break;
		default:
			cellValue = "未知类型";
			break;
		}
		return cellValue;
	}

	/**
	 * Returns 1 for integer-like text such as "12", 2 for "12.50", 3 for "12.5%", 0 for any other
	 * text and null for blank input.
	 */
	public static Integer getStrType(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		final String intReg = "\\-?[1-9]\\d+";
		final String dobReg = "\\-?[1-9]\\d+(\\.\\d+)?";
		final String perReg = "\\-?[1-9]\\d+(\\.\\d+)?%";
		if (value.matches(intReg)) {
			// 是整数
			return 1;
		} else if (value.matches(dobReg)) {
			// 是小数
			return 2;
		} else if (value.matches(perReg)) {
			// 是百分比
			return 3;
		} else {
			// 是字符串
			return 0;
		}
	}

	public static boolean dataToExcel(String[] header, List<List<String>> data, String outSrc) {
		HSSFWorkbook wk = new HSSFWorkbook();
		HSSFSheet sheet = wk.createSheet();
		// Only column 0 gets a fixed width; header and data columns are otherwise left at default
		// width.
		sheet.setColumnWidth(0, 5000);
		HSSFRow row = sheet.createRow(0);
		HSSFCell cell = null;
		// 表头
		for (int i = 0; i < header.length; i++) {
			cell = row.createCell(i);
			cell.setCellValue(header[i]);
		}
		// 数据内容
		for (int i = 0; i < data.size(); i++) {
			row = sheet.createRow(i + 1);
			List<String> list = data.get(i);
			for (int j = 0; j < list.size(); j++) {
				cell = row.createCell(j);
				// 空值按字符串写入
				Integer type = ExcelUtil.getStrType(list.get(j));
				// Blank values and percentages (type 3) fall through to the default and are
				// written as text.
				switch (type == null ? 0 : type) {
				case 1:
					// 超过15位(Excel数字的精度)的整数如身份证号按字符串写入
					if (list.get(j).length() > 15) {
						cell.setCellValue(list.get(j));
					} else {
						cell.setCellValue(Long.parseLong(list.get(j)));
					}
					break;
				case 2:
					cell.setCellValue(Double.parseDouble(list.get(j)));
					break;
				default:
					cell.setCellValue(list.get(j));
					break;
				}
			}
		}
		try {
			// Returns false only when writing throws IOException; the trace is printed and no
			// exception propagates.
			wk.write(new FileOutputStream(new File(outSrc)));
			wk.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

}
