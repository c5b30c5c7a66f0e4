/*
 * Serves and stores vue component configuration under the "vue" path. Reads first ask
 * LiuLiConfigService for a database config and fall back to files under the per-thread component
 * directory from ThreadResource.ComponentDir. Saves pretty-print the JSON with formatJson and
 * overwrite a classpath file inside that directory. isWithinComponentDir is the relative-path
 * check shared by the single-file read and the save.
 */
package com.telvalia.rs;

import com.telvalia.ThreadResource;
import com.telvalia.exception.FileNotFoundException;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.util.ResourceHelper;
import com.telvalia.v4.compatibility.liuli.config.service.LiuLiConfigService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Path("vue")
@Singleton
@Component
public class VueService {

    @Autowired
    private LiuLiConfigService liuLiConfigService;

    /**
     * 根据组件名取vue配置信息
     */
    @GET
    @Transactional
    @Path("{vue}")
    public String getVueConfig(@PathParam("vue") String vueName, @QueryParam("folderName") String folderName) throws Exception {
        //历史包组件配置默认从数据库获取
        JSONObject vueConfig = null;
        try {
            // The lookup key is the name up to its first dot, e.g. "order.vue" gives "order". A
            // name without a dot makes substring throw, which is printed like any lookup error and
            // falls through to file reading.
            vueConfig = liuLiConfigService.get(vueName.substring(0, vueName.indexOf(".")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vueConfig != null) {
            return vueConfig.toString();
        }
        //从文件读取组件
        String dir = ThreadResource.ComponentDir.get();
        if (dir == null) {
            throw new WebException(704, "用户没有特殊目录！");
        }
        String path;
        // Without folderName the file comes from "vues", e.g. dir "/c" and "a.vue" give
        // "/c/vues/a.vue". With folderName "f" the path is "/c/f/a.vue".
        if (folderName == null) {
            path = dir + "/vues/" + vueName;
        } else {
            path = dir + "/" + folderName + "/" + vueName;
        }
        // Only the part after "dir/" is checked, so folderName and vueName together must stay
        // below the directory after normalization.
        if (!isWithinComponentDir(path.substring(dir.length() + 1))) {
            throw new WebException(704, "文件不存在：" + path);
        }

        try {
            return ResourceHelper.getString(path);
        } catch (FileNotFoundException e) {
            throw new WebException(704, "文件不存在：" + e.getPath());
        }
    }

    /**
     * 判断相对路径规范化后是否仍位于组件目录内
     */
    private static boolean isWithinComponentDir(String relative) {
        // The relative path is resolved under the placeholder root "base" and normalized. For
        // example, "vues/a.vue" passes, "../x" becomes "x" and fails, and "" or "vues/.." collapse
        // to "base" itself and fail.
        java.nio.file.Path base = Paths.get("base");
        java.nio.file.Path target = Paths.get("base", relative).normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * 获取指定路径中Vue配置数据
     */
    @GET
    @Transactional
    public String getPhoneVueConfig() throws Exception {
        //历史包组件配置默认从数据库获取
        JSONObject vueConfig = null;
        try {
            // The database config is looked up under a fixed module name, and errors are printed
            // before falling back to files.
            vueConfig = liuLiConfigService.getByModule("旧Vue配置迁移");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vueConfig != null) {
            return vueConfig.toString();
        }

        //获取历史包配置
        JSONObject jsons = new JSONObject();
        String dir = ThreadResource.ComponentDir.get();
        // An empty directory string is rejected here as well as null, unlike getVueConfig.
        if (dir == null || "".equals(dir)) {
            throw new WebException(704, "用户没有特殊目录！");
        }
        URL url = null;
        try {
            // The user's own phonevues folder on the classpath takes precedence over the shared
            // "phonevues/" folder. If neither exists, the result is a 704 error.
            url = this.getClass().getClassLoader().getResource(dir + "/phonevues/");
            if (url == null) {
                url = this.getClass().getClassLoader().getResource("phonevues/");
            }
            if (url == null) {
                throw new FileNotFoundException(dir + "/phonevues/");
            }
            String path = url.getPath();
            // 获取指定路径下的所有文件
            File[] files = new File(path).listFiles();
            //循环读取文件
            if (files != null) {
                // Each file must hold one JSON object. Lines are joined without separators,
                // trimmed and parsed, then stored under the name up to its first dot, e.g.
                // "home.json" gives "home". Files sharing that prefix overwrite each other, and an
                // unlistable folder yields "{}".
                for (File f : files) {
                    String fileName = f.getName();
                    //读取文本文件
                    StringBuilder strbuffer = new StringBuilder();
                    FileInputStream fis = new FileInputStream(f);
                    InputStreamReader inputStreamReader = new InputStreamReader(fis, StandardCharsets.UTF_8);
                    BufferedReader in = new BufferedReader(inputStreamReader);
                    String str;
                    while ((str = in.readLine()) != null) {
                        strbuffer.append(str);
                    }
                    in.close();
                    JSONObject json = new JSONObject(strbuffer.toString().trim());
                    jsons.put(fileName.substring(0, fileName.indexOf(".")), json);
                }
            }
            return jsons.toString();
        } catch (FileNotFoundException e) {
            throw new WebException(704, "文件不存在: " + e.getPath());
        }
    }

    /**
     * 保存vue配置数据
     */
    @POST
    @Path("saveVueConfig")
    public String saveVueConfig(String value) {
        String path = null;
        try {
            JSONObject json = new JSONObject(value);
            path = String.valueOf(json.get("path"));
            //只能保存用户组件目录内的文件
            String dir = ThreadResource.ComponentDir.get();
            // The path must start with "dir/" and its remainder must pass isWithinComponentDir,
            // otherwise the thrown FileNotFoundException is reported as a 500 error.
            if (dir == null || !path.startsWith(dir + "/") || !isWithinComponentDir(path.substring(dir.length() + 1))) {
                throw new FileNotFoundException(path);
            }
            String data = formatJson(String.valueOf(json.get("data")));
            // The target is located through the classloader, so it must already exist on the
            // classpath. A null URL fails and is reported as 500, like every other failure here.
            URL url = this.getClass().getClassLoader().getResource(path);
            File file = new File(url.getFile());
            try (FileOutputStream fos = new FileOutputStream(file);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8)
            ) {
                try (BufferedWriter b = new BufferedWriter(osw)) {
                    b.write(data);
                    b.flush();
                    return file.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            throw new WebException(500, "保存文件失败: " + path + "=>" + e);
        }

    }

    /**
     * 对新增vuejs的json串进行格式化
     */
    public static String formatJson(String jsonStr) {
        // Outside string literals, { and [ start a new line one tab deeper, } and ] close on a new
        // line one tab shallower, and commas break the line at the current depth. For example,
        // {"a":[1,2]} becomes {\n\t"a":[\n\t\t1,\n\t\t2\n\t]\n}. Null or empty input gives "".
        if (null == jsonStr || "".equals(jsonStr)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        char last;
        char current = '\0';
        int indent = 0;
        boolean inString = false;
        for (int i = 0; i < jsonStr.length(); i++) {
            last = current;
            current = jsonStr.charAt(i);
            //字符串内的字符原样保留，转义字符连同其后一个字符一起保留
            if (inString) {
                sb.append(current);
                // A backslash and the character after it are copied together, so an escaped quote
                // does not end the literal.
                if (current == '\\' && i + 1 < jsonStr.length()) {
                    sb.append(jsonStr.charAt(++i));
                } else if (current == '"') {
                    inString = false;
                }
                continue;
            }
            // An opening quote switches to string mode and is copied by the default branch.
            inString = current == '"';
            switch (current) {
                case '{':
                case '[':
                    sb.append(current);
                    sb.append('\n');
                    indent++;
                    addIndentBlank(sb, indent);
                    break;
                case '}':
                case ']':
                    sb.append('\n');
                    // Unbalanced closers can push indent below zero, which addIndentBlank treats
                    // as no indentation.
                    indent--;
                    addIndentBlank(sb, indent);
                    sb.append(current);
                    break;
                case ',':
                    sb.append(current);
                    if (last != '\\') {
                        sb.append('\n');
                        addIndentBlank(sb, indent);
                    }
                    break;
                default:
                    sb.append(current);
            }
        }
        return sb.toString();
    }

    /**
     * vuejs的json串格式化时添加缩进
     */
    public static void addIndentBlank(StringBuilder sb, int indent) {
        // One tab is added per level, and zero or negative levels add nothing.
        for (int i = 0; i < indent; i++) {
            sb.append('\t');
        }
    }

}
