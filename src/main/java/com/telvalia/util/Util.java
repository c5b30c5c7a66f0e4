/*
 * Turns a JSON error description into a thrown WebException, and checks that a request's
 * encryption marker agrees with the loaded config.
 */
package com.telvalia.util;

import com.telvalia.rs.mapper.WebException;

import org.json.JSONObject;

/**
 * 常用工具类，包含一些常用方法
 *
 */
public class Util {
	/**告知请求错误,错误代码为status的键值,错误信息为msg的键值
	 * @param param 包含status和msg键值
	 */
	public void error(JSONObject param) {
		// Parsing the value's text accepts status stored as a number or a numeric string; anything
		// else throws NumberFormatException.
		int status = Integer.parseInt(param.get("status").toString());
		String msg = (String) param.get("msg");
		throw new WebException(status, msg);
	}

	/**
	 * Throws if params carry "aoteEncrypt" while config is null or lacks "encryKey", or if config
	 * sets "isEncrypt" true but params lack it; otherwise returns silently.
	 */
	public static void checkEncry(JSONObject params, JSONObject config) {
		if (config == null && params.has(("aoteEncrypt"))) {
			//中止
			throw new RuntimeException("前台数据已经加密，后台无法读取config.json文件！");
		} else if (config != null && params.has(("aoteEncrypt")) && !config.has("encryKey")) {
			//中止
			throw new RuntimeException("前台数据已经加密，后台从config.json读取密钥失败！");
		} else if (config != null && config.has("isEncrypt") && config.getBoolean("isEncrypt") && !params.has(("aoteEncrypt"))) {
			//中止
			throw new RuntimeException("数据要求强制加密！");
		}
	}
}
