/*
 * Reads module.xml from the classpath at class load into an insertion-ordered map of module keys
 * to their XML attributes. Those keys then serve as folder prefixes when loadAliases collects the
 * same configuration file from every module and from the classpath root. The static map is filled
 * once and shared by every mapper that calls loadAliases.
 */
package com.telvalia.module;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 解析module.xml，模块名（子模块为 父模块/子模块）对应模块属性
 */
public class ModuleMapper {
    static Logger log = Logger.getLogger(ModuleMapper.class);

    private static Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();

    static {
        InputStream module = ModuleMapper.class.getClassLoader().getResourceAsStream("module.xml");
        // Without module.xml the map stays empty and loadAliases reads only the root file.
        if (module != null) {
            try {
                Element root = new SAXReader().read(module).getRootElement();
                for (Iterator it = root.elementIterator("module"); it.hasNext(); ) {
                    Element elm = (Element) it.next();
                    put(elm, null);
                    // Only one level of nesting is read; modules inside a sub-module are ignored.
                    for (Iterator subit = elm.elementIterator("module"); subit.hasNext(); ) {
                        put((Element) subit.next(), elm.attributeValue("name"));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void put(Element elm, String parent) {
        Map<String, String> attrs = attributes(elm);
        // Replaces any parent attribute given in the XML; null marks a top-level module.
        attrs.put("parent", parent);
        map.put(parent == null ? attrs.get("name") : parent + "/" + attrs.get("name"), attrs);
    }

    private static Map<String, String> attributes(Element elm) {
        Map<String, String> attrs = new HashMap<String, String>();
        for (Object o : elm.attributes()) {
            Attribute attr = (Attribute) o;
            attrs.put(attr.getName(), attr.getValue());
        }
        return attrs;
    }

    public static Map<String, Map<String, String>> getMap() {
        return map;
    }

    // 需要加载subclass.xml的模块
    public static Map<String, Map<String, String>> getSubClassMap() {
        return map;
    }

    /**
     * 按logic.xml的方式加载工程及各模块的配置文件（如sql.xml、path.xml），别名对应属性，
     * path属性加上 模块/folder/ 前缀
     *
     * @param file    配置文件名
     * @param element 元素名
     * @param folder  文件所在目录
     */
    public static Map<String, Map<String, String>> loadAliases(String file, String element, String folder) {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        try {
            for (String module : map.keySet()) {
                loadOne(result, module + "/", file, element, folder);
            }
            // The root file is read last and skips the duplicate check, so its aliases overwrite
            // module ones.
            loadOne(result, "", file, element, folder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private static void loadOne(Map<String, Map<String, String>> result, String prefix, String file, String element, String folder) throws Exception {
        InputStream input = ModuleMapper.class.getClassLoader().getResourceAsStream(prefix + file);
        // A module without this file is skipped, and this is logged at debug level only.
        if (input == null) {
            log.debug("无配置文件：" + prefix + file);
            return;
        }
        Element root = new SAXReader().read(input).getRootElement();
        for (Iterator it = root.elementIterator(element); it.hasNext(); ) {
            Map<String, String> attrs = attributes((Element) it.next());
            String alias = attrs.get("alias");
            // Within module files an alias repeated in the same file or across modules throws,
            // which aborts loadAliases with a RuntimeException.
            if (!prefix.isEmpty() && result.containsKey(alias)) {
                throw new Exception("别名" + alias + "已存在");
            }
            if (attrs.containsKey("path")) {
                // Example: module crm, folder sqls and path a.sql give crm/sqls/a.sql; the root
                // file gives sqls/a.sql.
                attrs.put("path", prefix + folder + "/" + attrs.get("path"));
            }
            result.put(alias, attrs);
        }
    }
}
