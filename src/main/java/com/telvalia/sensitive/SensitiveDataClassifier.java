/*
 * Decides whether a field value still needs masking or encryption by looking only at its text.
 * classify first turns null or blank values into NULL_VALUE, then picks a check from keywords in
 * the lowercased field name. Each check reports '*' as masked, the pair '|-' and '-|' as
 * encrypted, and anything else as raw. Only the generic check can return UNCERTAIN, and only for
 * values shorter than two characters. Any exception during routing is logged and becomes
 * UNCERTAIN, while isAlreadyProcessed applies the generic check to a bare string. The class keeps
 * no state besides its logger, so calls can come in any order.
 */
package com.telvalia.sensitive;

import org.apache.log4j.Logger;

/**
 * 数据分类器
 * 用于判断字段值的类型：原始数据、已脱敏、已加密
 */
public class SensitiveDataClassifier {
    
    /**
     * Used only to record exceptions raised while routing a value in classify.
     */
    static Logger log = Logger.getLogger(SensitiveDataClassifier.class);
    
    /**
     * 数据分类结果
     */
    public enum DataClassificationResult {
        RAW_DATA,           // 原始数据，需要处理
        ALREADY_MASKED,     // 已经被掩码过，跳过处理
        ALREADY_ENCRYPTED,  // 已经被加密，跳过处理
        NULL_VALUE,         // 空值，跳过处理
        UNCERTAIN           // 无法确定，保持原样
    }
    
    /**
     * 判断字段值的类型和状态
     * @param fieldName 字段名
     * @param value 字段值
     * @return 分类结果
     */
    public DataClassificationResult classify(String fieldName, Object value) {
        // 空值检查
        if (value == null) {
            return DataClassificationResult.NULL_VALUE;
        }
        
        // Trimming makes a value whose toString is only spaces count as NULL_VALUE, and every
        // later check sees the trimmed text.
        String strValue = value.toString().trim();
        if (strValue.isEmpty()) {
            return DataClassificationResult.NULL_VALUE;
        }
        
        // fieldName.toLowerCase() runs inside the try, so a null field name throws
        // NullPointerException here and ends as UNCERTAIN rather than reaching the caller.
        try {
            // 根据字段特征判断数据类型
            String lowerFieldName = fieldName.toLowerCase();
            
            // 姓名字段
            if (lowerFieldName.contains("name") || lowerFieldName.contains("username")) {
                // The branches are tested top to bottom, so a field such as "phoneName" is handled
                // by the name check, not the phone check.
                return classifyUserName(strValue);
            }
            
            // 手机号字段
            if (lowerFieldName.contains("phone") || lowerFieldName.contains("mobile")) {
                return classifyPhone(strValue);
            }
            
            // 地址字段
            if (lowerFieldName.contains("address") || lowerFieldName.contains("addr")) {
                return classifyAddress(strValue);
            }
            
            // 身份证字段
            if (lowerFieldName.contains("id") && (lowerFieldName.contains("number") || lowerFieldName.contains("card"))) {
                // Needs "id" together with "number" or "card": "idCard" qualifies, but a plain
                // "userId" goes to the generic check.
                return classifyIdNumber(strValue);
            }
            
            // 默认按通用规则判断
            return classifyGeneric(strValue);
            
        } catch (Exception e) {
            // The message carries the field name and the trimmed value, followed by the stack
            // trace.
            log.warn("Data classification exception: " + fieldName + "=" + strValue, e);
            return DataClassificationResult.UNCERTAIN; // 异常情况，保持原样
        }
    }
    
    /**
     * 判断姓名字段类型
     * @param value 字段值
     * @return 分类结果
     */
    private DataClassificationResult classifyUserName(String value) {
        // 掩码特征：包含*符号
        if (value.contains("*")) {
            // A '*' anywhere counts, e.g. "138****1234", and it is tested before the encryption
            // markers, so a value with both is reported as masked.
            return DataClassificationResult.ALREADY_MASKED;
        }
        
        // 加密特征：包含 |- 和 -| 标记
        if (value.contains("|-") && value.contains("-|")) {
            // Both markers must be present, in any position; "|-abc" alone stays RAW_DATA.
            return DataClassificationResult.ALREADY_ENCRYPTED;
        }
        
        return DataClassificationResult.RAW_DATA;
    }
    
    /**
     * 判断手机号字段类型
     * @param value 字段值
     * @return 分类结果
     */
    private DataClassificationResult classifyPhone(String value) {
        // 掩码特征：包含*符号
        if (value.contains("*")) {
            return DataClassificationResult.ALREADY_MASKED;
        }
        
        // 加密特征：包含 |- 和 -| 标记
        if (value.contains("|-") && value.contains("-|")) {
            return DataClassificationResult.ALREADY_ENCRYPTED;
        }
        
        return DataClassificationResult.RAW_DATA;
    }
    
    /**
     * 判断身份证字段类型
     * @param value 字段值
     * @return 分类结果
     */
    private DataClassificationResult classifyIdNumber(String value) {
        // 掩码特征：包含*符号
        if (value.contains("*")) {
            return DataClassificationResult.ALREADY_MASKED;
        }
        
        // 加密特征：包含 |- 和 -| 标记
        if (value.contains("|-") && value.contains("-|")) {
            return DataClassificationResult.ALREADY_ENCRYPTED;
        }
        
        return DataClassificationResult.RAW_DATA;
    }
    
    /**
     * 判断地址字段类型
     * @param value 字段值
     * @return 分类结果
     */
    private DataClassificationResult classifyAddress(String value) {
        // 掩码特征：包含*符号
        if (value.contains("*")) {
            return DataClassificationResult.ALREADY_MASKED;
        }
        
        // 加密特征：包含 |- 和 -| 标记
        if (value.contains("|-") && value.contains("-|")) {
            return DataClassificationResult.ALREADY_ENCRYPTED;
        }
        
        return DataClassificationResult.RAW_DATA;
    }
    
    /**
     * 通用字段分类判断
     * @param value 字段值
     * @return 分类结果
     */
    private DataClassificationResult classifyGeneric(String value) {
        // 掩码特征：包含*符号
        if (value.contains("*")) {
            return DataClassificationResult.ALREADY_MASKED;
        }
        
        // 加密特征：包含 |- 和 -| 标记
        if (value.contains("|-") && value.contains("-|")) {
            return DataClassificationResult.ALREADY_ENCRYPTED;
        }
        
        // 通用规则：长度大于1，非空白字符
        if (value.length() >= 2 && !value.matches("^\\s*$")) {
            return DataClassificationResult.RAW_DATA;
        }
        
        // Reached by one-character values such as "7", which are left as they are.
        return DataClassificationResult.UNCERTAIN;
    }
    
    /**
     * 判断值是否已被处理（已掩码或已加密）
     * @param value 字段值
     * @return 是否已处理，空值也视为已处理
     */
    public boolean isAlreadyProcessed(String value) {
        // Null or blank input is reported as processed, so callers skip it.
        if (value == null || value.trim().isEmpty()) {
            return true; // 空值不需要处理
        }
        
        // Uses the generic markers whatever the field kind is; RAW_DATA and UNCERTAIN both make
        // the result false.
        DataClassificationResult result = classifyGeneric(value);
        return result == DataClassificationResult.ALREADY_MASKED || 
               result == DataClassificationResult.ALREADY_ENCRYPTED;
    }
}
