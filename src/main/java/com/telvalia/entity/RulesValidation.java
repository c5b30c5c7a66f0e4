/*
 * Checks a JSON entity against per-entity rules in the rules.json resource and throws an Exception
 * when a rule fails. ruleValidation reads and parses the whole rules file on every call and takes
 * the object stored under the entity name. It then sends each rule key of each field to
 * updateValidate, expreValidate or enumValidate, and ignores any other rule key. A missing rules
 * file or a missing entity entry ends validation with no error.
 */
package com.telvalia.entity;

import com.telvalia.exception.FileNotFoundException;
import com.telvalia.util.ResourceHelper;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesValidation {

	static Logger log = Logger.getLogger(EntityServer.class);

	/**
	 * 对插入实体字段进行验证
	 * 
	 * @param obj
	 * @throws JSONException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void ruleValidation(JSONObject obj, String entityName, String type) throws Exception {
		// 从配置文件中获取验证规则
		String getConfig = null;
		try {
			getConfig = ResourceHelper.getString("rules.json");
		} catch (FileNotFoundException e) {
			log.debug("无规则配置文件,不进行验证");
			// Without the resource, every entity passes; other IO errors still propagate to the
			// caller.
			return;
		} catch (IOException e) {
			throw e;
		}
		JSONObject rules = new JSONObject(getConfig);
		// 获取该实体的验证规则
		JSONObject getEntityRules = null;
		try {
			// A missing key makes get throw JSONException, which counts as no rules; a present but
			// non-object value fails the cast and propagates.
			getEntityRules = (JSONObject) rules.get(entityName);
		} catch (JSONException e) {
			log.debug("该对象不需要验证");
			return;
		}
		for (String field : getEntityRules.keySet()) {
			JSONObject getField = (JSONObject) getEntityRules.get(field);
			for (String ruleName : getField.keySet()) {
				switch (ruleName) {
				case "update": // 对不可更新，只可插入的字段更新时进行规则验证
					// The "update" rule is checked only when type is "update", so an insert may
					// set the field freely.
					if ("update".equals(type)) {
						updateValidate(field, obj, getField.get(ruleName));
					}
					break;
				case "expression":
					expreValidate(field, obj, getField.get(ruleName));
					break;
				case "enum":
					enumValidate(field, obj, getField.get(ruleName));
					break;
				}
			}
		}
	}

	private static void updateValidate(String key, JSONObject entity, Object updateObj) throws Exception {
		// A rule of false, as the string "false" or as a boolean, rejects the entity if it
		// contains the key at all, whatever its value; true passes; a JSONObject rule always
		// throws.
		if ((updateObj instanceof String && ("false").equals(updateObj)) && entity.has(key)) {
			log.error("该字段" + key + "根据规则。不能执行更新操作");
			throw new Exception("该字段" + key + "根据规则。不能执行更新操作");
		} else if ((updateObj instanceof Boolean && !(Boolean) updateObj) && entity.has(key)) {
			log.error("该字段" + key + "根据规则。不能执行更新操作");
			throw new Exception("该字段" + key + "根据规则。不能执行更新操作");
		} else if (updateObj instanceof JSONObject) {
			throw new Exception("该字段的规则还未开发");
		}
	}

	private static void expreValidate(String key, JSONObject entity, Object expreObj) {
	}

	private static void enumValidate(String key, JSONObject entity, Object enumObj) throws Exception {
		// Membership is tested as a substring of the array's JSON text, e.g. rule ["A","B"]
		// renders as ["A","B"] and value A is found in it; an absent key passes.
		if (enumObj instanceof JSONArray  && entity.has(key) && !enumObj.toString().contains(entity.get(key).toString())){
			log.error("该字段" + key + "应处于" + enumObj.toString());
			throw new Exception("该字段" + key + "应处于" + enumObj.toString());
		}
	}

}
