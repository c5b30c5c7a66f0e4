/*
 * Walks the sensitive-field configuration from the entity metadata and rewrites the row in place,
 * using RSAUtil for the stored field value and SubstitutionCipherUtil for the companion column
 * named by getEncryptedFieldOrDefault.
 */
package com.telvalia.sensitive;

import com.telvalia.filter.RSAUtil;
import com.telvalia.util.SubstitutionCipherUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 保存前对敏感字段加密：原始数据存为 |-密文-| 形式，实体有加密字段时存入替换加密值供查询
 */
@Component
public class SensitiveDataInterceptor {
    static Logger log = Logger.getLogger(SensitiveDataInterceptor.class);

    // 与ResponseFilter解密所用密钥一致
    private static final String AES_KEY = "YOUR_AES_KEY";

    private final SensitiveDataClassifier classifier = new SensitiveDataClassifier();

    public void beforeSave(String entityName, JSONObject row, HashMap<String, Object> md) throws Exception {
        // Both the sensitiveFields and the columns entries are required in md.
        Map<String, SensitiveFieldConfig> configs = (Map<String, SensitiveFieldConfig>) md.get("sensitiveFields");
        Map<String, Object> columns = (Map<String, Object>) md.get("columns");
        for (String field : configs.keySet()) {
            // Absent fields and JSON null fields are left untouched.
            if (!row.has(field) || row.isNull(field)) {
                continue;
            }
            String value = row.get(field).toString();
            // Only values the classifier reports as RAW_DATA are changed; every other value passes
            // through as it is.
            if (classifier.classify(field, value) != SensitiveDataClassifier.DataClassificationResult.RAW_DATA) {
                continue;
            }
            String encryptedField = configs.get(field).getEncryptedFieldOrDefault();
            if (columns.containsKey(encryptedField)) {
                // The substitution value is taken from the plain value before the field itself is
                // overwritten with ciphertext.
                row.put(encryptedField, SubstitutionCipherUtil.encrypt(value));
            }
            row.put(field, "|-" + RSAUtil.aesEncrypt(value, AES_KEY) + "-|");
            log.debug(entityName + "." + field + "已加密");
        }
    }
}
