/*
 * Scans the mapped properties of one entity in a Hibernate Configuration and returns a config for
 * each property carrying a sensitive meta attribute, keyed by property name.
 */
package com.telvalia.sensitive;

import java.util.HashMap;
import java.util.Iterator;

import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * 从映射文件读取实体的敏感字段配置：属性上带 <meta attribute="sensitive">脱敏策略</meta> 的为敏感字段
 */
public class SensitiveFieldConfigLoader {

    public static HashMap<String, SensitiveFieldConfig> loadSensitiveFieldConfigs(Configuration cfg, String entityName) {
        HashMap<String, SensitiveFieldConfig> configs = new HashMap<String, SensitiveFieldConfig>();
        PersistentClass pc = cfg.getClassMapping(entityName);
        // An unmapped entity name gives an empty map, not an error.
        if (pc == null) {
            return configs;
        }
        for (Iterator it = pc.getPropertyIterator(); it.hasNext(); ) {
            Property property = (Property) it.next();
            MetaAttribute meta = property.getMetaAttribute("sensitive");
            if (meta == null) {
                continue;
            }
            // Only the field name and the mask strategy are set here.
            SensitiveFieldConfig config = new SensitiveFieldConfig();
            config.setFieldName(property.getName());
            String strategy = meta.getValue().trim();
            // Surrounding whitespace is trimmed, and a blank meta value leaves the mask strategy
            // null.
            config.setMaskStrategy(strategy.isEmpty() ? null : strategy);
            configs.put(property.getName(), config);
        }
        return configs;
    }
}
