/*
 * Exposes JAX-RS endpoints that move data between spreadsheets and the database. Import reads a
 * workbook from the system temp directory, maps its columns to entity fields through an XML
 * config, and saves each row through EntityServer. The two export endpoints turn a named SQL
 * statement plus the request's data parameters into a query and stream its result set into a
 * workbook. That workbook is either created from an xlsx template or is a plain one whose header
 * comes from the request or from an hbm file. Both exports split output into sheets of at most
 * 500000 data rows and return the generated file path.
 */
package com.telvalia.rs;

import com.telvalia.entity.EntityServer;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ExcelUtil;
import com.telvalia.util.ExceptionHelper;
import com.telvalia.util.XMLReaderUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Path("excel")
@Component
@Transactional
public class ExcelService {
    private static Logger log = Logger.getLogger(SqlServer.class);
    @Autowired
    private SqlServer sqlServer;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private EntityServer entityServer;

    /**
     * 每个sheet的最大行数，同时用作查询的fetchSize
     */
    public static final int MAX_ROWS_PER_SHEET = 500001;

    /**
     * 导入excel数据，按照配置文件中的字段，保存到实体
     * @param entityname 实体名称
     * @param param filepath 导入文件地址（包含文件名） String 必填项
     *              configpath 配置文件地址（包含文件名） String 必填项
     *
     * @return OK:成功导入
     */
    @POST
    @Path("import/{entityname}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public String importExcel(@PathParam("entityname")String entityname, String param) throws Exception {
        System.out.println(param);
        // Both filepath and configpath are required; a missing key makes get throw a
        // JSONException, and a non-string value fails the cast.
        JSONObject json = new JSONObject(param);
        String filepath = (String) json.get("filepath"); //导入Excel所在地址 String
        String configpath = (String) json.get("configpath"); //xml所在地址 String
        //导入的文件只能取自上传目录（系统临时目录）
        File file = new File(filepath).getCanonicalFile();
        // Canonical paths resolve ".." segments before the prefix check, so a path such as
        // tmp/../etc/x is rejected; Path.startsWith compares path elements, not raw text.
        if (!file.toPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().toPath())) {
            log.error(filepath + "不在上传目录内");
            throw new WebException(500, filepath + "不在上传目录内");
        }
        InputStream is = new FileInputStream(file);
        filepath = filepath.replace("\\", "/");
        // Takes the last segment after normalizing backslashes, so C:\tmp\a.xlsx gives a.xlsx; the
        // extension test that follows is a case-sensitive suffix match.
        String fileName = filepath.split("/")[filepath.split("/").length - 1];
        if (!fileName.endsWith("xls") && !fileName.endsWith("xlsx")) {
            log.error(fileName + "不是excel文件");
            throw new WebException(500,fileName + "不是excel文件");
        }
        System.out.println(fileName);
        JSONArray ja = new JSONArray();
        List<String[]> data = ExcelUtil.readExcel(is, fileName);
        XMLReaderUtil read = new XMLReaderUtil();
        // Row 0 is the header row and is passed with the config to getColumn to map columns to
        // fields; data rows start at index 1.
        Object[] field = read.getColumn(configpath, data.get(0));
        for (int i = 1; i < data.size(); i++) {
            JSONObject jo = new JSONObject();
            // dataIndex counts the extra sheet columns consumed by grouped fields, which keeps
            // later fields aligned. With fields [a, {b:[x,y]}, c] and row [r0,r1,r2,r3], the
            // result is a=r0, b={x:r1,y:r2}, c=r3, because dataIndex is 1 when j reaches 2.
            int dataIndex = 0;
            for (int j = 0; j < field.length; j++) {
                if (field[j] instanceof JSONObject) {
                    JSONObject children = (JSONObject) field[j];
                    for (String s : children.keySet()) {
                        JSONObject childrenjson = new JSONObject();
                        if (children.get(s) instanceof Object[]) {
                            Object[] obj = (Object[]) children.get(s);
                            for (int z = 0; z < obj.length; z++) {
                                childrenjson.put(obj[z].toString(), data.get(i)[j + dataIndex]);
                                // No increment after a group's last child, because the outer j++
                                // already moves on to the next column.
                                if (z != (obj.length) - 1) {
                                    dataIndex++;
                                }
                            }
                        }
                        jo.put(s, childrenjson);
                    }
                } else {
                    jo.put(field[j].toString(), data.get(i)[j + dataIndex]);
                }
            }
            ja.put(jo);
        }
        int len = ja.length();
        // Saves happen only after every row has been mapped, so a mapping error stops the import
        // before any entity is saved.
        for (int i = 0; i < len; i++) {
            JSONObject jo = ja.getJSONObject(i);
            System.out.println(jo);
            entityServer.partialSave(entityname, jo);
        }
        return "OK";
    }

    /**
     * 按照excel模板，把sql查询结果导出为excel文件
     *
     * @param name sql名称
     * @param excelTemplate excel模板名称
     * @param body json字符串
     *     {
     *          "data": { sql参数 },
     *          "total": [ { "1": "合计", "2": 值, ... } ]  表尾，按下标数字排序，可选
     *     }
     * @return 生成的文件路径
     * @throws Exception
     */
    @POST
    @Path("report/{namedSql}/{excelTemplate}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public String exportReportExcel(@PathParam("namedSql") String name,@PathParam("excelTemplate") String excelTemplate, String body)
            throws Exception {
        // The path's template name becomes excel/<name>.xlsx, which is passed on to
        // ExcelUtil.createBook.
        excelTemplate = "excel/" + excelTemplate + ".xlsx";
        log.debug("sql:" + name + ", template:" + excelTemplate + ", data:" + body);
        try {
            long tick = System.currentTimeMillis();
            String filePath = getFilePath();
            export(name, body, excelTemplate, filePath);
            tick = System.currentTimeMillis() - tick;
            log.fatal("进行Excel导出耗时：" + tick / 1000.0 + "秒");
            log.fatal("文件名：" + filePath);
            return filePath;
        } catch (Exception e) {
            // Logs the full stack trace, then rethrows so the JAX-RS layer still receives the
            // failure.
            log.error(ExceptionHelper.stackToString(e));
            throw e;
        }
    }

    /**
     * 准备好数据，生成无格式的Excel，
     *
     * @param name sql名称
     * @param body json字符串
     *     {
     *          "data": { sql参数 },
     *          "field": {  表头
     *              "name": "姓名",
     *              "employeetype": "身份",
     *              "code": "工号"
     *          },
     *          或 "field": { "xmlPath": "xml/User.hbm.xml" }  从hbm文件找表头
     *          "total": [ { "1": "合计", "2": 值, ... } ]  表尾，按下标数字排序，可选
     *     }
     * @return 生成的文件路径
     *
     * @throws Exception
     */
    @POST
    @Path("{name}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public String exportExcel(@PathParam("name") String name, String body)
            throws Exception {
        log.debug("sql:" + name +  ", data:" + body);
        try {
            long tick = System.currentTimeMillis();
            String filePath = getFilePath();
            export(name, body, null, filePath);
            tick = System.currentTimeMillis() - tick;
            log.fatal("进行Excel导出耗时：" + tick / 1000.0 + "秒");
            log.fatal("文件名：" + filePath);
            return filePath;
        } catch (Exception e) {
            log.error(ExceptionHelper.stackToString(e));
            throw e;
        }
    }

    private String getFilePath() {
        // For example, sql.xml at /srv/app/WEB-INF/classes/sql.xml gives
        // /srv/app/excel/<uuid>.xlsx; requireNonNull throws when sql.xml is not on the classpath.
        String excelFileName = UUID.randomUUID() + ".xlsx";
        String path = Objects.requireNonNull(ExcelUtil.class.getClassLoader().getResource("sql.xml")).getPath();
        String rootPath = path.split("WEB-INF")[0];
        return rootPath + "excel/" + excelFileName;
    }

    private void export(String name, String body, String templateName, String filePath)
            throws Exception {
        // total is optional, but data is required: getJSONObject throws when it is missing.
        JSONObject joParam = new JSONObject(body);
        String[][] footer = null;
        if (joParam.has("total")) {
            JSONArray totals = joParam.getJSONArray("total");
            footer = getFooter(totals);
        }
        JSONObject joVariable = joParam.getJSONObject("data");
        // The returned SQL text is run as a prepared statement with no bound parameters, so the
        // data values must already be in it.
        String sql = new SqlServer().call(name, joVariable);
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            connection = dataSource.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            rs = preparedStatement.executeQuery();
            rs.setFetchSize(MAX_ROWS_PER_SHEET);
            if (templateName == null) {
                exportWithHedear(filePath, joParam, sql, rs, footer);
            } else {
                    exportWithTemplate(templateName, sql, filePath, rs, footer);
            }
        } finally {
            // Closed in reverse order of opening, and each only if it was created, so a failure in
            // getConnection or prepareStatement still releases what exists.
            if (rs != null) {
                rs.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if(connection != null) {
                connection.close();
            }
        }
    }

    /**
     * 获取合计栏数据
     * @param totals 合计栏数据集合
     * 排列顺序：下标 1 2 3，例：1:合计;2：值;3:时间
     * @return 合计栏数组
     */
    private String[][] getFooter(JSONArray totals) {
        int n = totals.length();
        String[][] footer = new String[n][];
        for(int i = 0; i < n; i++) {
            JSONObject jo = totals.getJSONObject(i);
            String[] names = JSONObject.getNames(jo);
            // Sorted as integers, not text: keys 1, 2, 10 stay in that order, where string order
            // would give 1, 10, 2; a non-numeric key throws NumberFormatException.
            Arrays.sort(names, Comparator.comparingInt(Integer::parseInt));
            footer[i] = new String[names.length];
            for (int j = 0; j < names.length; j++) {
                // A JSON null or a missing key becomes a null cell; other values become their
                // string form, so 12.5 becomes "12.5".
                if(jo.isNull(names[j])) {
                    footer[i][j] = null;
                } else {
                    footer[i][j] = jo.get(names[j]) + "";
                }
            }
        }
        return footer;
    }

    private void exportWithTemplate(String templateName, String sql, String filePath, ResultSet rs, String[][] footer)
            throws Exception {
        // 通过模板创建Excel
        ExcelUtil eu = new ExcelUtil();
        eu.createBook(templateName, filePath);
        // Every result column is written in query order, and the header argument to writeToSheet
        // is null.
        int nCol = rs.getMetaData().getColumnCount();
        int n = 1;
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            // With n starting at 1 and a limit of 500001, the flush happens once 500000 rows are
            // buffered. That batch goes to a new sheet, n resets, and the current row starts the
            // next batch.
            if (n % MAX_ROWS_PER_SHEET == 0) {
                eu.createSheet();
                n = 1;
                eu.writeToSheet(rows, null, footer);
                rows = new ArrayList<>();
            }
            List<Object> fieldList = new ArrayList<>();
            for (int i = 1; i <= nCol; i++) {
                Object object = rs.getObject(i);
                fieldList.add(object);
            }
            rows.add(fieldList);
            n++;
        }
        // 写入最后一批数据
        if (n > 1) {
            // Reached only when rows remain. An empty result creates no sheet, and a row count
            // that is an exact multiple of 500000 ends here without an extra empty sheet.
            eu.createSheet();
            eu.writeToSheet(rows, null, footer);
        }
        eu.saveBook();
    }

    private void exportWithHedear(String filePath, JSONObject joParam, String sql, ResultSet rs, String[][] footer)
            throws Exception, SQLException {
        boolean fromHbm = false;
        JSONObject joField = joParam.getJSONObject("field");
        Map<String, String> colsMap = new LinkedHashMap<>();
        // 如果有指定hbm文件名，则从hbm文件找表头
        if (joField.has("xmlPath")) {
            findOutHeaders(joField.getString("xmlPath"), sql, colsMap);
            fromHbm = true;
        } else {
            findOutHeaders(joField, colsMap);
        }
        // header and cols come from the same LinkedHashMap, so the label at index i always belongs
        // to column i.
        String[] header = colsMap.values().toArray(new String[colsMap.size()]);
        String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);
        ExcelUtil eu = new ExcelUtil();
        eu.createBook(null, filePath);
        // 分批写入
        int n = 1;
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            if (n % MAX_ROWS_PER_SHEET == 0) {
                eu.createSheet();
                n = 1;
                eu.writeToSheet(rows, header, footer);
                rows = new ArrayList<>();
            }
            List<Object> fieldList = new ArrayList<>();
            // 如果是hbm文件传入的字段列表，则默认带出id
            if (fromHbm) {
                // In hbm mode, index 0 is the forced id column, read here by name, so the loop
                // below starts at 1 to avoid writing it twice.
                fieldList.add(rs.getObject("id"));
            }
            // 带出其他字段，如果是hbm文件传入的字段列表，从第二个字段开始
            for (int i = (fromHbm ? 1 : 0); i < colsMap.size(); i++) {
                // Columns are read by label, so every key must be a column name in the query
                // result, or getObject throws SQLException.
                Object object = rs.getObject(cols[i]);
                fieldList.add(object);
            }
            rows.add(fieldList);
            ++n;
        }

        // 写入最后一批数据
        if (n > 1) {
            eu.createSheet();
            eu.writeToSheet(rows, header, footer);
        }
        eu.saveBook();
    }

    // 从传入的字段（json对象）找表头
    private void findOutHeaders(JSONObject joField, Map<String, String> headers) {
        for (String col : joField.keySet()) {
            // Keys become column names and values become header labels, in the order
            // JSONObject.keySet yields them.
            headers.put(col, joField.getString(col));
        }
    }

    // 从传入的hbm文件找表头
    private void findOutHeaders(String hbmFile, String sql, Map<String, String> headers) {
        LinkedHashMap<Object, Object> comment = new XMLReaderUtil().getCommont(hbmFile);
        // 强制带出第一列：id
        headers.put("id", "编号");
        for (Object o1 : comment.keySet()) {
            String col = (String)o1;
            // A null comment becomes the text "null" through string concatenation.
            headers.put(col, comment.get(col) + "");
        }
    }
}
