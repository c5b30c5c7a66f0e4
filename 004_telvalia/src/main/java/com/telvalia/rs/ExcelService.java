/*
 * Serves spreadsheet import and export under the "excel" path. Import reads an uploaded workbook
 * from the system temp directory and maps its header row to field names through an XML config. It
 * turns each data row into a JSON object and passes it to entityServer.partialSave. Both export
 * endpoints run a named SQL built from the request body and stream the result set into ExcelUtil,
 * splitting it across sheets. The columns come either from a template or from headers taken from
 * the request or an hbm file. They return the path of a new UUID-named xlsx file under the web
 * root's excel folder.
 */
package com.telvalia.rs;

import com.telvalia.entity.EntityServer;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ExcelUtil;
import com.telvalia.util.ExceptionHelper;
import com.telvalia.util.XMLReaderUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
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

    private static final Logger log = Logger.getLogger(SqlService.class);

    @Autowired
    private SqlServer sqlServer;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private EntityServer entityServer;
    /**
     * 每个文件 sheet 页内容的行数
     */
    public static final int MAX_ROWS_PER_SHEET = 50 * 10000 + 1;

    /**
     * Expects a JSON body with filepath and configpath. The first sheet row is the header handed
     * to XMLReaderUtil.getColumn, each later row becomes one entity, and "OK" is returned only
     * after every save has returned.
     */
    @POST
    @Path("import/{entityname}")
    @Produces("application/octet-stream")
    public String importExcel(@PathParam("entityname") String entityname, String param) throws Exception {
        System.out.println(param);
        JSONObject json = new JSONObject(param);
        String filepath = (String) json.get("filepath");
        String configpath = (String) json.get("configpath");
        //导入的文件只能取自上传目录（系统临时目录）
        File file = new File(filepath).getCanonicalFile();
        // Both sides are canonicalized before the prefix comparison, so ".." segments and links
        // are resolved first. Any file outside the temp directory is rejected with 500 before it
        // is opened.
        if (!file.toPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().toPath())) {
            log.error(filepath + "不在上传目录内");
            throw new WebException(500, filepath + "不在上传目录内");
        }
        InputStream is = Files.newInputStream(file.toPath());
        filepath = filepath.replace("\\", "/");
        // The name is the last segment after backslashes become slashes, e.g. "C:\tmp\a.xlsx"
        // gives "a.xlsx". The extension check and readExcel both use it.
        String fileName = filepath.split("/")[filepath.split("/").length - 1];
        if (!(fileName.endsWith("xls") || fileName.endsWith("xlsx"))) {
            log.error(fileName + "不是excel文件");
            throw new WebException(500, fileName + "不是excel文件");
        }
        System.out.println(fileName);
        JSONArray ja = new JSONArray();
        List<String[]> data = ExcelUtil.readExcel(is, fileName);
        XMLReaderUtil read = new XMLReaderUtil();
        // Entries of field are either plain names or JSONObjects whose values are Object[] lists
        // of child names, one data column per child. An empty row list makes data.get(0) throw
        // before anything is saved.
        Object field[] = read.getColumn(configpath, data.get(0));
        for (int i = 1; i < data.size(); i++) {
            JSONObject jo = new JSONObject();
            // dataIndex counts the extra columns that nested groups have used so far, so field j
            // reads column j + dataIndex. For fields [a, {b:[x,y,z]}, c], a reads column 0 and x,
            // y, z read columns 1 to 3, with dataIndex ending at 2. Then c reads column 2 + 2 = 4.
            int dataIndex = 0;
            for (int j = 0; j < field.length; j++) {
                if (field[j] instanceof JSONObject) {
                    JSONObject children = (JSONObject) field[j];
                    for (String s : children.keySet()) {
                        JSONObject childrenjson = new JSONObject();
                        // A group value that is not an Object[] still yields an empty child object
                        // and uses no column.
                        if (children.get(s) instanceof Object[]) {
                            Object obj[] = (Object[]) children.get(s);
                            for (int z = 0; z < obj.length; z++) {
                                childrenjson.put(obj[z].toString(), data.get(i)[j + dataIndex]);
                                if (z != obj.length - 1) {
                                    ++dataIndex;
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

        // Saving starts only after every row is parsed, so a row shorter than the mapping throws
        // an index error before any entity is written.
        int len = ja.length();
        for (int i = 0; i < len; i++) {
            JSONObject jo = ja.getJSONObject(i);
            System.out.println(jo);
            entityServer.partialSave(entityname, jo);
        }

        return "OK";

    }

    /**
     * 根据参数的配置全导出
     *
     * @param name          sql名
     * @param excelTemplate excel模板名
     * @param body          导出参数
     * @return 导出文件的路径
     */
    @POST
    @Path("report/{namedSql}/{excelTemplate}")
    @Produces("application/octet-stream")
    public String exportReportExcel(@PathParam("namedSql") String name,
                                    @PathParam("excelTemplate") String excelTemplate, String body) throws Exception {
        // The template name becomes a relative xlsx path, e.g. "sales" gives "excel/sales.xlsx".
        excelTemplate = "excel/" + excelTemplate + ".xlsx";
        log.debug("sql:" + name + ", template:" + excelTemplate + ", data:" + body);
        try {
            long tick = System.currentTimeMillis();
            String filePath = getFilePath();
            // 导出到文件
            export(name, body, excelTemplate, filePath);
            tick = System.currentTimeMillis() - tick;
            // Elapsed milliseconds are logged in seconds, e.g. 2500 ms gives 2.5.
            log.fatal("进行Excel导出耗时：" + tick / 1000.0 + "秒");
            log.fatal("文件名：" + filePath);
            return filePath;
        } catch (Exception e) {
            // The stack trace is logged and the same exception is rethrown to the caller.
            log.error(ExceptionHelper.stackToString(e));
            throw e;
        }

    }

    /**
     * 根据参数的配置全导出
     */
    @POST
    @Path("{name}")
    @Produces("application/octet-stream")
    public String exportExcel(@PathParam("name") String name, String body) throws Exception {
        log.debug("sql:" + name + ", data:" + body);
        try {
            long tick = System.currentTimeMillis();
            String filePath = getFilePath();
            // 导出到文件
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

    /**
     * 获取导出文件的存储路径
     */
    private String getFilePath() {
        // Excel 文件名
        String excelFileName = UUID.randomUUID() + ".xlsx";
        // The web root is whatever precedes "WEB-INF" in the classpath path of sql.xml. For
        // example, "/srv/app/WEB-INF/classes/sql.xml" gives "/srv/app/excel/<uuid>.xlsx". A
        // missing sql.xml makes requireNonNull throw.
        String path = Objects.requireNonNull(ExcelUtil.class.getClassLoader().getResource("sql.xml")).getPath();
        String rootPath = path.split("WEB-INF")[0];
        return rootPath + "excel/" + excelFileName;
    }

    /**
     * 从sql导出excel
     *
     * @param name         sql名
     * @param body         带字段名的数据{field:{},page:1,pagesize:20,sqldata:{}}
     * @param templateName excel模板
     * @param filePath     导出的文件存放的路径
     */
    private void export(String name, String body, String templateName, String filePath) throws Exception {
        // "total" is optional, "data" must be an object or getJSONObject throws, and header mode
        // also needs "field".
        JSONObject joParam = new JSONObject(body);
        String[][] footer = null;
        // 由于用 sql 所以合计、合并行必须配置，否则没法用
        if (joParam.has("total")) {
            JSONArray totals = joParam.getJSONArray("total");
            footer = getFooter(totals);
        }
        // 导出的数据
        JSONObject joVariable = joParam.getJSONObject("data");
        // The named SQL and its variables are turned into a complete SQL string that is run as the
        // query.
        String sql = new SqlServer().call(name, joVariable);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet rs = preparedStatement.executeQuery();) {
            // 为了防止查询出来的数据过多，内存不够
            rs.setFetchSize(MAX_ROWS_PER_SHEET);
            // 如果为空才使用有表头的默认导出
            if (templateName == null) {
                exportWithHedear(filePath, joParam, sql, rs, footer);
            } else {
                exportWithTemplate(templateName, sql, filePath, rs, footer);
            }
        }
    }

    /**
     * Each "total" entry maps numeric-string positions to cell texts. Keys are sorted as numbers,
     * so {"10":"x","2":"y"} gives ["y","x"]. Gaps collapse because only the order is kept, JSON
     * null stays null, and a non-numeric key throws NumberFormatException.
     */
    private String[][] getFooter(JSONArray totals) {
        int n = totals.length();
        String[][] footer = new String[n][];
        for (int i = 0; i < n; i++) {
            JSONObject jo = totals.getJSONObject(i);
            String[] names = JSONObject.getNames(jo);
            // 字段名从小到大排序
            Arrays.sort(names, Comparator.comparingInt(Integer::parseInt));
            footer[i] = new String[names.length];
            for (int j = 0; j < names.length; j++) {
                if (jo.isNull(names[j])) {
                    footer[i][j] = null;
                } else {
                    footer[i][j] = jo.get(names[j]) + "";
                }
            }
        }
        return footer;
    }

    /**
     * 使用模板导出
     */
    private void exportWithTemplate(String templateName, String sql, String
            filePath, ResultSet rs, String[][] footer) throws Exception {
        // The template supplies the layout, so sheets get no header row, only data and the footer.
        ExcelUtil eu = new ExcelUtil();
        eu.createBook(templateName, filePath);
        // 字段列数
        int nCol = rs.getMetaData().getColumnCount();
        // 记录行数，方便判断是否要新建 Sheet 页 , 逐行写数据给 eu ，eu 来控制行的数量
        int n = 1;
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            // n starts at 1 and grows once per buffered row. When it reaches 500001, 500000 rows
            // are written to a fresh sheet and the buffer is reset. The current row then opens the
            // next buffer.
            if (n % MAX_ROWS_PER_SHEET == 0) {
                // 新创建一个excel表，写excel表的方法会有个判断，如果创建过excel表就不在创建
                eu.createSheet();
                n = 1;
                // 写入数据，模板导出不传表头
                eu.writeToSheet(rows, null, footer);
                rows = new ArrayList<>();
            }
            // Columns are read by position in query order, from 1 to the metadata column count.
            List<Object> fieldList = new ArrayList<>();
            //不要头添加id
            for (int i = 1; i <= nCol; i++) {
                Object object = rs.getObject(i);
                fieldList.add(object);
            }
            rows.add(fieldList);
            n++;
        }
        // A leftover buffer, including an exact 500000-row remainder, is written as the last
        // sheet. With no rows, only saveBook runs.
        if (n > 1) {
            // 写最后一页
            eu.createSheet();
            eu.writeToSheet(rows, null, footer);
        }
        eu.saveBook();
    }

    /**
     * 带表头导出, 没有模板
     */
    private void exportWithHedear(String filePath, JSONObject joParam, String sql, ResultSet rs, String[][]
            footer) throws Exception, SQLException {
        // 标识表头是从hbm里读的还是手动配置的
        boolean fromHbm = false;
        // Insertion order of colsMap fixes the column order. Its values become the header row and
        // its keys are the result-set column labels that are read.
        JSONObject joField = joParam.getJSONObject("field");
        // 头信息, key是字段名， value是头标题
        Map<String, String> colsMap = new LinkedHashMap<>();
        // In hbm mode "id" is the first key, so the row loop reads it by name and then starts at
        // index 1 to avoid reading it twice.
        if (joField.has("xmlPath")) {
            findOutHeaders(joField.getString("xmlPath"), sql, colsMap);
            fromHbm = true;
        } else {
            findOutHeaders(joField, colsMap);
        }
        // 表头
        String[] header = colsMap.values().toArray(new String[0]);
        // 字段
        String[] cols = colsMap.keySet().toArray(new String[0]);
        // new 一个 ExcelUtil 工具类，用于写入数据
        ExcelUtil eu = new ExcelUtil();
        eu.createBook(null, filePath);
        // 记录行数，方便判断是否要新建 Sheet 页
        int n = 1;
        // 当前sheet页数据
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            // 如果满50w行，就记录下当前数据，并把之前的写到表格里
            if (n % MAX_ROWS_PER_SHEET == 0) {
                // 新创建一个excel表，写excel表的方法会有个判断，如果创建过excel表就不在创建
                eu.createSheet();
                n = 1;
                // 写入数据
                eu.writeToSheet(rows, header, footer);
                rows = new ArrayList<>();
            }
            List<Object> fieldList = new ArrayList<>();
            if (fromHbm) {
                // hbm的excel导出要添加id
                fieldList.add(rs.getObject("id"));
            }
            // 根据字段名拿到数据
            // hbm导出要忽略第一个id字段,这里是fromHbm
            for (int i = fromHbm ? 1 : 0; i < colsMap.size(); i++) {
                // Lookup is by column label, so every configured key must be a column of the query
                // or getObject throws SQLException.
                Object object = rs.getObject(cols[i]);
                fieldList.add(object);
            }
            rows.add(fieldList);
            n++;
        }
        if (n > 1) {
            // 写最后一页
            eu.createSheet();
            eu.writeToSheet(rows, header, footer);
        }
        eu.saveBook();
    }

    /**
     * swing配置方式,把参数里的字段名取出来做成map {字段名，头标题}
     *
     * @param joField 参数中的field字段
     */
    private void findOutHeaders(JSONObject joField, Map<String, String> headers) {
        // The column order is whatever joField.keySet iteration yields, and each value must be a
        // string or getString throws.
        for (String col : joField.keySet()) {
            headers.put(col, joField.getString(col));
        }
    }

    /**
     * hbm方式导出，配置文件名就是表名
     */
    private void findOutHeaders(String hbmFile, String sql, Map<String, String> headers) {
        // 从hbm.xml中提取key和注释
        LinkedHashMap<Object, Object> comment = new XMLReaderUtil().getCommont(hbmFile);
        // "id" is inserted first, so it leads the header row. A later "id" key from the hbm
        // comments only replaces its title and keeps it in first place. Null comments become the
        // text "null".
        headers.put("id", "编号");
        for (Object o : comment.keySet()) {
            String col = (String) o;
            headers.put(col, comment.get(col) + "");
        }
    }
}
