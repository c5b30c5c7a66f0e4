/*
 * Describes how one sensitive field is stored: the table that holds its protected copy, the column
 * that links back to the source row, the hash and encrypted column names, and the masking
 * strategy. The OrDefault getters fill gaps when read, using fixed table and relation names,
 * column names derived from the field name, and a strategy inferred from keywords in the field
 * name. validateConfiguration instead checks the stored fields themselves and returns one generic
 * message for every failure. toString runs that validation, so printing a config also validates
 * it.
 */
package com.telvalia.sensitive;

import com.telvalia.entity.EntityServer;

import java.util.HashMap;

/**
 * 敏感字段配置类
 */
public class SensitiveFieldConfig {
    
    /**
     * 敏感字段名称
     */
    private String fieldName;
    
    /**
     * 目标表名
     */
    private String targetTable;
    
    /**
     * 关联字段名
     */
    private String relationField;
    
    /**
     * 哈希字段名
     */
    private String hashField;
    
    /**
     * 加密字段名
     */
    private String encryptedField;
    
    /**
     * 脱敏策略（name, phone, idnumber, address, default）
     */
    private String maskStrategy;
    
    /**
     * 默认构造函数
     */
    public SensitiveFieldConfig() {
    }
    
    /**
     * 不包含relationField的构造函数
     */
    public SensitiveFieldConfig(String fieldName, String targetTable, String hashField, 
                               String encryptedField, String maskStrategy) {
        // relationField stays null here, so the relation getters fall back to "id" or to the
        // entity's id name.
        this.fieldName = fieldName;
        this.targetTable = targetTable;
        this.hashField = hashField;
        this.encryptedField = encryptedField;
        this.maskStrategy = maskStrategy;
    }
    
    /**
     * 完整参数构造函数（包含relationField）
     */
    public SensitiveFieldConfig(String fieldName, String targetTable, String relationField, 
                               String hashField, String encryptedField, String maskStrategy) {
        this.fieldName = fieldName;
        this.targetTable = targetTable;
        this.relationField = relationField;
        this.hashField = hashField;
        this.encryptedField = encryptedField;
        this.maskStrategy = maskStrategy;
    }
    
    /**
     * 获取目标表名，如果为空则返回默认值
     */
    public String getTargetTableOrDefault() {
        // Only null gets the default; an empty string is returned as is, unlike the hash and
        // encrypted getters, which also treat blank values as missing.
        return targetTable != null ? targetTable : "t_user_sensitive_crypto";
    }
    
    /**
     * 获取哈希字段名，如果为空则返回默认值
     */
    public String getHashFieldOrDefault() {
        // With fieldName "phone" and no hash field this gives "phone_hash"; a null fieldName
        // concatenates to "null_hash".
        return (hashField != null && !hashField.trim().isEmpty()) ? hashField : fieldName + "_hash";
    }
    
    /**
     * 获取加密字段名，如果为空则返回默认值
     */
    public String getEncryptedFieldOrDefault() {
        // Same derivation as the hash column, e.g. "phone" becomes "phone_encrypted".
        return (encryptedField != null && !encryptedField.trim().isEmpty()) ? encryptedField : fieldName + "_encrypted";
    }
    
    /**
     * 获取脱敏策略，如果为空则根据字段名推断
     */
    public String getMaskStrategyOrDefault() {
        // An explicit strategy is returned unchanged even if it is outside the accepted set; only
        // validateConfiguration rejects it.
        if (maskStrategy != null) {
            return maskStrategy;
        }

        // 根据字段名推断脱敏策略
        String lowerFieldName = fieldName.toLowerCase();
        if (lowerFieldName.contains("name") || lowerFieldName.contains("username")) {
            return "name";
        } else if (lowerFieldName.contains("phone") || lowerFieldName.contains("mobile")) {
            return "phone";
        } else if (lowerFieldName.contains("address")) {
            return "address";
        } else if (lowerFieldName.contains("id") && (lowerFieldName.contains("number") || lowerFieldName.contains("card"))) {
            // Reached for names like "idCardNo"; a name that also contains "name" or "phone" was
            // already matched above.
            return "idnumber";
        } else {
            return "default";
        }
    }

    /**
     * 校验配置是否有效
     * @return 校验结果，null表示有效，否则返回错误信息
     */
    public String validateConfiguration() {
        // 失败场景检测
        if (fieldName == null || fieldName.trim().isEmpty()) {
            // Every failure returns the same text, so callers cannot tell which field is wrong;
            // checking fieldName first also keeps the strategy inference below from seeing a null
            // name.
            return "配置错误";
        }
        if (targetTable == null || targetTable.trim().isEmpty()) {
            return "配置错误";
        }
        // The stored values are checked, not the defaulting getters, so a config that relies on
        // derived names like "phone_hash" is reported invalid.
        if (hashField == null || hashField.trim().isEmpty()) {
            return "配置错误";
        }
        if (encryptedField == null || encryptedField.trim().isEmpty()) {
            return "配置错误";
        }

        // 脱敏策略校验
        String strategy = getMaskStrategyOrDefault();
        if (!isValidMaskStrategy(strategy)) {
            return "配置错误";
        }

        // 通过所有校验
        return null;
    }

    /**
     * 校验脱敏策略是否有效
     * @param strategy 脱敏策略
     * @return 是否有效
     */
    private boolean isValidMaskStrategy(String strategy) {
        if (strategy == null) return false;
        
        // The match ignores case, so "Phone" is accepted.
        String lowerStrategy = strategy.toLowerCase();
        return "name".equals(lowerStrategy) || 
               "phone".equals(lowerStrategy) || 
               "address".equals(lowerStrategy) || 
               "idnumber".equals(lowerStrategy) ||
               "default".equals(lowerStrategy);
    }

    /**
     * 检查配置是否有效
     * @return true表示配置有效，false表示配置无效
     */
    public boolean isValidConfiguration() {
        // A null message from validateConfiguration means valid.
        return validateConfiguration() == null;
    }

    public String getRelationFieldOrDefault() {
        // Only null falls back to "id"; an empty relationField is returned as is.
        return relationField != null ? relationField : "id";
    }

    public String getRelationFieldOrDefault(String entityName) {
        HashMap<String, Object> md = EntityServer.metaMap.get(entityName);
        // The entity metadata is consulted only when no relation field is set; if it has no
        // "idName" entry, "id" is used.
        return relationField != null ? relationField : md.getOrDefault("idName", "id").toString();
    }
    
    @Override
    public String toString() {
        // Appends the validation result, so printing a config also runs validateConfiguration.
        return "SensitiveFieldConfig{" +
                "fieldName='" + fieldName + '\'' +
                ", targetTable='" + targetTable + '\'' +
                ", relationField='" + relationField + '\'' +
                ", hashField='" + hashField + '\'' +
                ", encryptedField='" + encryptedField + '\'' +
                ", maskStrategy='" + maskStrategy + '\'' +
                ", valid=" + isValidConfiguration() +
                '}';
    }
    
    // Getter and Setter methods
    public String getFieldName() {
        return fieldName;
    }
    
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    
    public String getTargetTable() {
        return targetTable;
    }
    
    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }
    
    public void setRelationField(String relationField) {
        this.relationField = relationField;
    }

    public void setHashField(String hashField) {
        this.hashField = hashField;
    }

    public void setEncryptedField(String encryptedField) {
        this.encryptedField = encryptedField;
    }

    public void setMaskStrategy(String maskStrategy) {
        this.maskStrategy = maskStrategy;
    }
}
