/*
 * Serves and saves page configuration files for the current thread's component directory, taken
 * from ThreadResource.ComponentDir. A GET by name reads one file after checking that its relative
 * path stays inside that directory. A GET without a name merges every file under phonevues into
 * one JSON object keyed by base name. A POST checks its path by the same rule and overwrites an
 * existing classpath file with data laid out by formatJson.
 */
package com.telvalia.rs;

import com.telvalia.ThreadResource;
import com.telvalia.exception.FileNotFoundException;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.util.ResourceHelper;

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
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Path("vue")
@Singleton
@Component
public class VueService {

	@GET
	@Transactional
	@Path("{vue}")
	public String getVueConfig(@PathParam("vue") final String vueName, @QueryParam("folderName") String folderName) throws Exception {
		String dir = ThreadResource.ComponentDir.get();
		if (dir == null) 
			throw new WebException(704, "用户没有特殊目录！");
		String relative;
		if (folderName == null) {
			relative = "vues/" + vueName;
		} else {
			relative = folderName + "/" + vueName;
		}
		String path = dir + "/" + relative;
		// A path that escapes the directory gets the same 704 reply as a missing file; folderName
		// "../x" normalises outside "base" and is refused.
		if (!isWithinComponentDir(relative)) {
			throw new WebException(704, "文件不存在：" + path);
		}
		try {
			return ResourceHelper.getString(path);
		} catch (FileNotFoundException e) {
			throw new WebException(704, "文件不存在：" + (e.getPath()));
		}
	}

	/**
	 * 判断相对路径规范化后是否仍位于组件目录内
	 *
	 * @param relative
	 * @return
	 */
	private static boolean isWithinComponentDir(String relative) {
		// Resolves only the relative part under a placeholder root and normalises it without
		// touching disk: "vues/../a" gives "base/a" and passes, while "vues/.." gives "base"
		// itself and fails.
		java.nio.file.Path base = Paths.get("base");
		java.nio.file.Path target = Paths.get("base", relative).normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * 获得所有手机端页面配置
	 *
	 * @return
	 */
	@GET
	@Transactional
	public String getPhoneVueConfig() throws Exception {
		JSONObject jsons = new JSONObject();
		String dir = ThreadResource.ComponentDir.get();

		if (dir == null || "".equals(dir)) {
			throw new WebException(704, "用户没有特殊目录！");
		}
		try {
			URL url = this.getClass().getClassLoader().getResource(dir + "/phonevues/");
			if (url == null) {
				url = this.getClass().getClassLoader().getResource("phonevues/");
			}
			if (url == null) {
				throw new FileNotFoundException(dir + "/phonevues/");
			}
			//获得后台根目录
			String path = url.getPath();
			File[] files = new File(path).listFiles();
			//目录不存在或不是文件夹（如在jar包内）时列不出文件
			if (files == null) {
				throw new FileNotFoundException(path);
			}
			for (File f : files) {
				//获取文件名
				String fileName = f.getName();
				StringBuffer strbuffer = new StringBuffer();
				//将文件信息写入stringBuffer中
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
				BufferedReader in = new BufferedReader(inputStreamReader);
				String str;
				// Lines are joined without separators, so each file must hold one JSON value
				// parsable as an object.
				while ((str = in.readLine()) != null) {
					strbuffer.append(str);
				}
				in.close();
				JSONObject json = new JSONObject(strbuffer.toString().trim());
				// The key is the name up to its first dot, so "home.page.json" becomes "home". A
				// later file with the same prefix replaces an earlier one, and a name with no dot
				// makes substring throw. Only the imported FileNotFoundException becomes 704.
				jsons.put(fileName.substring(0, fileName.indexOf(".")), json);
			}
		} catch (FileNotFoundException e) {
			throw new WebException(704, "文件不存在: " + (e.getPath()));
		}
		return jsons.toString();
	}



	/**
	 * 保存页面配置到vue文件
	 *
	 * @return
	 */
	@POST
	@Path("saveVueConfig")
	public String saveVueConfig(final String value) {
		String path = null;
		try {
			JSONObject json = new JSONObject(value);
			//获取路径
			path = String.valueOf(json.get("path"));
			//只能保存用户组件目录内的文件
			String dir = ThreadResource.ComponentDir.get();
			// dir "c1" accepts "c1/vues/a.vue", but rejects "c1/../a" because its remainder "../a"
			// normalises outside the placeholder root.
			if (dir == null || !path.startsWith(dir + "/") || !isWithinComponentDir(path.substring(dir.length() + 1))) {
				throw new FileNotFoundException(path);
			}
			//格式化json
			String data = formatJson(String.valueOf(json.get("data")));
			//获取页面配置文件
			URL url = this.getClass().getClassLoader().getResource(path);
			File file = new File(url.getFile());
			try (FileOutputStream fos = new FileOutputStream(file);
			     OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
			     BufferedWriter b = new BufferedWriter(osw)) {
				//写入data进入文件
				b.write(data);
				//刷新
				b.flush();
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
			// Every failure, including a rejected path or a missing "path" field, becomes code 500
			// with the path and exception text.
			throw new WebException(500, "保存文件失败: " + path + "=>" + e);
		}
	}

	/**
	 * 格式化json
	 *
	 * @param jsonStr
	 * @return
	 */
	public static String formatJson(String jsonStr) {
		// Adds a newline after each opening bracket and comma and before each closing bracket,
		// indenting with tabs and copying string contents unchanged; {"a":[1,2]} gives the lines
		// {, tab "a":[, two tabs 1, two tabs 2, tab ], }.
		if (null == jsonStr || "".equals(jsonStr))
			return "";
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
				// A backslash copies the next character too, so an escaped quote does not end the
				// string.
				if (current == '\\' && i + 1 < jsonStr.length()) {
					sb.append(jsonStr.charAt(++i));
				} else if (current == '"') {
					inString = false;
				}
				continue;
			}
			inString = current == '"';
			switch (current) {
				case '{':
				case '[': {
					sb.append(current);
					sb.append('\n');
					indent++;
					addIndentBlank(sb, indent);
					break;
				}
				case '}':
				case ']': {
					sb.append('\n');
					indent--;
					addIndentBlank(sb, indent);
					sb.append(current);
					break;
				}
				case ',': {
					sb.append(current);
					if (last != '\\') {
						sb.append('\n');
						addIndentBlank(sb, indent);
					}
					break;
				}
				default: {
					sb.append(current);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * 添加tab缩进
	 *
	 * @param sb
	 * @param indent
	 */
	public static void addIndentBlank(StringBuilder sb, int indent) {
		// Adds one tab per level; zero or a negative level from unbalanced brackets adds nothing.
		for (int i = 0; i < indent; i++) {
			sb.append('\t');
		}
	}
}
