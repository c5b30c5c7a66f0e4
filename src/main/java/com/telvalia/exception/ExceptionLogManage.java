/*
 * Records exceptions as rows in the t_log table, merging repeats of the same error per service
 * into one open row. A static initializer calls load, which reads logConfig.json from the
 * classpath and sets a class-wide flag; writeError returns at once while that flag is false.
 * writeError derives a title, looks for an open row with the same service, the same source path
 * when one is given, and the same title, then either bumps that row's count or builds a new row.
 * For a new row, getLogicErrorInfo trims the stack text. The class-level transaction setting runs
 * each call in a new transaction rolled back on any Exception.
 */
package com.telvalia.exception;

import com.af.plugins.JsonTools;
import com.telvalia.entity.EntityServer;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ExceptionHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
public class ExceptionLogManage {
    private static final Logger LOGGER = Logger.getLogger(ExceptionLogManage.class);
    @Autowired
    private EntityServer entityServer;

    @Autowired
    private SqlServer sqlServer;

    private static final String CONFIG_PATH = "logConfig.json";
    /**
     * Shared by every instance and set only by load, so edits to logConfig.json take effect only
     * when load runs again.
     */
    private static Boolean isEnabled = false;
    static {
        // 应用启动执行代码
        load();
    }

    /**
     * 初始化文件
     */
    public static void load(){
        // A missing file, a missing isEnabled key or a false value all leave logging off.
        if(ExceptionLogManage.class.getClassLoader().getResourceAsStream(CONFIG_PATH)!=null){
            JSONObject params = JsonTools.readJsonFile(CONFIG_PATH);
            if (params.has("isEnabled") && params.getBoolean("isEnabled")) {
                LOGGER.info("异常日志持久化记录已开启，如需关闭，请将" + CONFIG_PATH + "中" + "isEnabled参数配置为false.");
                isEnabled = true;
            }else{
                LOGGER.warn("异常日志持久化记录已关闭，如需开启，请将" + CONFIG_PATH + "中" + "isEnabled参数配置为true.");
                isEnabled = false;
            }
        }else {
            LOGGER.warn("异常日志持久化记录已关闭，如需开启，请在module.xml同级目录创建" + CONFIG_PATH + "文件，并配置isEnabled参数为true.");
            isEnabled = false;
        }
    }

    /**
     * 将堆栈信息写到日志表中
     */
    public void writeError(Exception e, String path, String webUrl) {
        if (!isEnabled) {
            return;
        }
        // 获取服务名
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String serviceName = request.getContextPath();
        String errorInfo = ExceptionHelper.stackToString(e);
        // 查询是否已经服务中有没有已经存在的日志
        JSONArray logs;
        String title;
        // For a stack ending in "Caused by: java.sql.SQLException: x\n\tat ...", the title is
        // "Caused by: java.sql.SQLException: x\n\t", meaning the last cause cut before its first
        // "at ".
        int causedByIndex = errorInfo.lastIndexOf("Caused by");
        if (causedByIndex != -1) {
            title = errorInfo.substring(causedByIndex);
            if (title.indexOf("at ") != -1) {
                title = title.substring(0, title.indexOf("at "));
            }
        } else {
            title = e.getClass() + ": " + e.getMessage();
        }
        // 防止title中有'单引号报错，只在查询语句中转义，保存的是原文
        String titleLiteral = title.replace("'", "''");
        String serviceNameLiteral = serviceName == null ? null : serviceName.replace("'", "''");
        try {
            if (path == null) {
                logs = sqlServer.query("SELECT id,f_times FROM t_log WHERE f_service = '"+serviceNameLiteral+"' and f_error_title = '"+titleLiteral+"' and f_status != '已完成'");
            } else {
                logs = sqlServer.query("SELECT id,f_times FROM t_log WHERE f_service = '"+serviceNameLiteral + "' and f_src = '"+path.replace("'", "''")+"' and f_error_title = '" + titleLiteral+"' and f_status != '已完成'");
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            // A failed lookup counts as no match, so a new row is built instead.
            logs = new JSONArray();
        }
        // 书写时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = format.format(new Date());
        JSONObject params;
        // 如果数据库中已经有了未完成的此条错误日志，则更新 f_times 和 f_last_update_time
        if (logs.length() > 0) {
            // Only the first matching row is used; it keeps its id and changes only f_times and
            // f_last_update_time.
            params = logs.getJSONObject(0);
            int times = params.getInt("f_times");
            int id = params.getInt("id");
            params.put("f_times", times + 1);
            params.put("f_last_update_time", date);
            params.put("id", id);
        }
        /*
        不存在未完成的此条日志记录，插入一条
         */
        else {
            // 逻辑层出现异常时，截取逻辑层报错信息及最后的Caused by
            String errorInfoData = getLogicErrorInfo(errorInfo);
            if (errorInfoData.equals("==================\n")) {
                errorInfoData = errorInfo;
            }
            params = new JSONObject();
            // 写入错误信息
            params.put("f_service",serviceName);
            params.put("f_web_url",webUrl);
            params.put("f_src",path);
            params.put("f_log_type","异常");
            params.put("f_error_title",title);
            params.put("f_error_msg",errorInfoData);
            params.put("f_first_update_time",date);
            params.put("f_last_update_time",date);
            params.put("f_status","待办的");
            params.put("f_times",1);
        }
        try {
            // Save errors are logged and not rethrown.
            entityServer.partialSave("t_log", params);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }
    /**
     * Starts from a separator header and lets appendLogicErrorInfo add pieces. If nothing was
     * added, or the extraction throws, the full stack text is returned instead.
     */
    public static String getLogicErrorInfo(String errorInfo) {
        String result;
        try {
            String defaultHeader = "==================\n";
            StringBuilder builder = new StringBuilder(defaultHeader);
            appendLogicErrorInfo(builder, errorInfo);
            result = builder.toString();
            if (result.equals(defaultHeader)) {
                // 如果在循环过程中找不到=========异常，则直接返回全部errorInfo
                result = errorInfo;
            }
        } catch (Exception e) {
            LOGGER.error("***Logic报错堆栈截取报错***");
            result = errorInfo;
        }
        return result;
    }

    /**
     * With the token present and errorInfo "... com.af.expression.ExpressionException: bad
     * expr\n\tat foo", the text after the token is "bad expr\n\tat foo". The first "at " is at
     * index 10, so "bad expr\n\t" and a separator are appended, and the method recurses on "foo".
     * Each later token is handled the same way. A token with no "at " after it ends the recursion.
     * When no token is found, everything from the last "Caused by:" is appended, if it exists.
     */
    private static void appendLogicErrorInfo(StringBuilder result, String errorInfo) {
        final String token = "com.af.expression.ExpressionException: ";
        int ignoreIndex = errorInfo.indexOf(token);
        // 截取逻辑层报错信息
        if (ignoreIndex != -1) {
            errorInfo = errorInfo.substring(ignoreIndex + token.length());
            int ignoreIndexEnd = errorInfo.indexOf("at ");
            if (ignoreIndexEnd != -1) {
                result.append(errorInfo, 0, ignoreIndexEnd)
                        .append("\n==================\n");
                errorInfo = errorInfo.substring(ignoreIndexEnd + "at ".length());
                appendLogicErrorInfo(result, errorInfo);
            }
        }
        // 截取最后的Caused by后的报错信息
        else {
            ignoreIndex = errorInfo.lastIndexOf("Caused by:");
            if (ignoreIndex != -1) {
                result.append(errorInfo.substring(ignoreIndex));
            }
        }
    }
}
