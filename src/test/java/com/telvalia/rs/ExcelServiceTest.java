/*
 * Covers importing spreadsheets into t_user and exporting query results to spreadsheet files. The
 * import test writes the same sheet as xlsx and as xls to temporary files and expects every row
 * saved with its contact child. The export tests insert rows over a separate JDBC connection, read
 * back the file the service returns, and delete both afterwards. mark, built from the clock, tags
 * every name so queries pick out only this run's rows.
 */
package com.telvalia.rs;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.telvalia.ContextTest;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.sql.SqlServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ExcelServiceTest extends ContextTest {
    @Autowired
    private ExcelService excelService;
    @Autowired
    private SqlServer sqlServer;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String mark = "xl" + System.nanoTime();

    // 两种格式的每一行按表头找属性后保存，子表的列存为子实体，电话加密
    @Test
    @Transactional
    public void importSavesEveryRowOfXlsxAndXls() throws Exception {
        for (Workbook wb : new Workbook[]{new XSSFWorkbook(), new HSSFWorkbook()}) {
            // The extension goes into the file and user names, so the final check can tell which
            // format each row came from.
            String ext = wb instanceof HSSFWorkbook ? "xls" : "xlsx";
            Sheet s = wb.createSheet();
            String[][] rows = {{"年龄", "姓名", "电话", "联系人", "联系电话"},
                    {"30", mark + ext + "1", "13800000001", "张三", "13900000001"},
                    {"31", mark + ext + "2", "13800000002", "李四", "13900000002"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = s.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            File f = tmp.newFile("users." + ext);
            try (OutputStream out = new FileOutputStream(f)) {
                wb.write(out);
            }
            assertEquals("OK", excelService.importExcel("t_user", param(f)));
        }
        // Joins each saved user to its contact in id order; left(f_phone, 2) keeps only the start
        // of the stored phone, expected to be the |- marker of an encrypted value, while the
        // contact phone is stored as written.
        JSONArray saved = sqlServer.querySQL("select concat_ws(',', u.f_name, u.f_age, left(u.f_phone, 2), c.f_name, c.f_phone) r"
                + " from t_user u join t_usercontact c on c.f_user_id = u.id where u.f_name like '" + mark + "%' order by u.id");
        JSONArray expected = new JSONArray();
        // xlsx is imported first, so its two rows come first in id order.
        for (String ext : new String[]{"xlsx", "xls"}) {
            expected.put(new JSONObject().put("r", mark + ext + "1,30,|-,张三,13900000001"));
            expected.put(new JSONObject().put("r", mark + ext + "2,31,|-,李四,13900000002"));
        }
        assertEquals(expected.toString(), saved.toString());
    }

    @Test
    public void importRefusesNonExcelFile() throws Exception {
        File f = tmp.newFile("users.csv");
        try {
            excelService.importExcel("t_user", param(f));
            fail();
        } catch (WebException e) {
            assertEquals(500, e.getResponse().getStatus());
            assertEquals("users.csv不是excel文件", e.getMessage());
        }
        // 上传目录（系统临时目录）外的文件不读
        String upload = System.getProperty("java.io.tmpdir");
        // Points the temporary-directory property at a fresh subfolder so the file made next lies
        // outside it; the finally block restores the property for other tests.
        System.setProperty("java.io.tmpdir", tmp.newFolder("upload").getPath());
        try {
            excelService.importExcel("t_user", param(tmp.newFile("users.xlsx")));
            fail();
        } catch (WebException e) {
            assertEquals(500, e.getResponse().getStatus());
            assertTrue(e.getMessage().endsWith("users.xlsx不在上传目录内"));
        } finally {
            System.setProperty("java.io.tmpdir", upload);
        }
    }

    // 模板批注A3处起写数据行，合计行紧随其后，按下标数字排序
    @Test
    public void reportFillsTemplateAtAnchorThenTotal() throws Exception {
        List<Object> ids = new ArrayList<>();
        try {
            ids.add(insert(mark + "a", 30));
            ids.add(insert(mark + "b", 31));
            // total gives extra cells keyed by column index; sorted as numbers, the keys 1, 2, 10
            // give the total label, 61, x, whereas text order would have put x second.
            String body = "{data: {condition: \"f_name like '" + mark + "%'\"}, total: [{'1': '合计', '10': 'x', '2': 61}]}";
            Sheet s = sheet(excelService.exportReportExcel("userList", "report", body));
            assertEquals("工作表1", s.getSheetName());
            // Data starts at row index 2, which is cell A3: the two inserted users in id order,
            // with the total directly after them at index 4.
            assertEquals(asList("编号", "姓名", "电话", "年龄"), row(s, 1));
            assertEquals(asList(ids.get(0) + "", mark + "a", "13800000001", "30"), row(s, 2));
            assertEquals(asList(ids.get(1) + "", mark + "b", "13800000001", "31"), row(s, 3));
            assertEquals(asList("合计", "61", "x"), row(s, 4));
            // Nothing is written after the total row.
            assertNull(s.getRow(5));
        } finally {
            delete(ids);
        }
    }

    // 表头给定或取自映射文件的comment（此时先带出编号id），第一行表头，其后数据
    @Test
    public void exportWritesTitlesThenRows() throws Exception {
        List<Object> ids = new ArrayList<>();
        try {
            ids.add(insert(mark + "e", 41));
            String data = "{condition: \"f_name = '" + mark + "e'\"}";
            // A field map of column to title limits the export to that one column.
            Sheet s = sheet(excelService.exportExcel("userList", "{data: " + data + ", field: {f_age: '年龄'}}"));
            assertEquals(asList("年龄"), row(s, 0));
            assertEquals(asList("41"), row(s, 1));
            assertNull(s.getRow(2));

            s = sheet(excelService.exportExcel("userList", "{data: " + data + ", field: {xmlPath: 'xml/userList.hbm.xml'}}"));
            // Titles follow the mapping file's order, with phone after age, unlike the report
            // template above, which put phone before age.
            assertEquals(asList("编号", "姓名", "年龄", "电话"), row(s, 0));
            assertEquals(asList(ids.get(0) + "", mark + "e", "41", "13800000001"), row(s, 1));
            assertNull(s.getRow(2));
        } finally {
            delete(ids);
        }
    }

    /**
     * Builds the JSON the import reads: the uploaded file path and the mapping file for t_user.
     */
    private static String param(File f) {
        return new JSONObject().put("filepath", f.getPath()).put("configpath", "hbm/t_user.hbm.xml").toString();
    }

    // 导出走独立连接，只看得到已提交的行
    private Object insert(String name, int age) throws Exception {
        jdbc("insert into t_user (version, f_name, f_phone, f_age) values (0, '" + name + "', '13800000001', " + age + ")");
        // Reads the new id back by name; mark makes each name unique, so exactly one row is found.
        return jdbc("select id from t_user where f_name = '" + name + "'");
    }

    /**
     * Removes the committed rows by id; callers run it in finally so a failed assertion still
     * cleans up.
     */
    private void delete(List<Object> ids) throws Exception {
        for (Object id : ids) {
            jdbc("delete from t_user where id = " + id);
        }
    }

    // 读入导出的文件后删除它；文件在webapp根的excel/下（测试时根为classes/sql.xml，文件夹名为sql.xmlexcel）
    private static Sheet sheet(String path) throws Exception {
        File f = new File(path);
        // Fails unless the service wrote an xlsx file in a folder whose name ends in excel.
        assertTrue(path, path.endsWith(".xlsx") && f.getParentFile().getName().endsWith("excel"));
        Workbook wb;
        try (InputStream is = new FileInputStream(f)) {
            wb = WorkbookFactory.create(is);
        } finally {
            // The file is deleted even when reading fails, so no export is left behind.
            f.delete();
        }
        assertTrue(wb instanceof XSSFWorkbook);
        assertEquals(1, wb.getNumberOfSheets());
        return wb.getSheetAt(0);
    }

    private static List<String> row(Sheet s, int r) {
        List<String> values = new ArrayList<>();
        // Iterates only the cells present in the row and takes their text, so rows compare as
        // lists of strings.
        for (Cell c : s.getRow(r)) {
            values.add(c.toString());
        }
        return values;
    }
}
