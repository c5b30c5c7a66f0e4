/*
 * Reads Hibernate mapping XML from the classpath and maps the comment text of property columns to
 * property or column names. getColumn resolves an Excel header row against the first class and the
 * classes its one-to-many sets point to, grouping adjacent child columns. classes parses the file,
 * and titles builds the comment-to-property map getColumn relies on.
 */
package com.telvalia.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

/**
 * 读取实体映射文件(.hbm.xml)，列的标题为属性column中的comment
 */
public class XMLReaderUtil {

    /**
     * 按Excel表头找实体属性，子实体的连续列合为 {子集合名: Object[]属性}
     *
     * @param configPath 类路径下的映射文件，第一个class为主实体，子实体的class写在同一文件中
     * @param header     表头
     */
    public Object[] getColumn(String configPath, String[] header) {
        List<Element> classes = classes(configPath);
        Map<String, String> titles = titles(classes.get(0));
        // 子集合名 -> 子实体的标题
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        for (Iterator it = classes.get(0).elementIterator("set"); it.hasNext(); ) {
            Element set = (Element) it.next();
            String entity = set.element("one-to-many").attributeValue("entity-name");
            for (Element cls : classes) {
                // A set whose target entity has no class in this file is not added, so its columns
                // cannot be matched.
                if (entity.equals(cls.attributeValue("entity-name"))) {
                    children.put(set.attributeValue("name"), titles(cls));
                }
            }
        }
        List<Object> result = new ArrayList<Object>();
        String lastChild = null;
        List<Object> childProps = null;
        for (String title : header) {
            // Main-entity titles are checked first, so they win over a child title with the same
            // text.
            if (titles.containsKey(title)) {
                result.add(titles.get(title));
                // Clearing lastChild makes a child column after a main column open a new group.
                lastChild = null;
                continue;
            }
            String child = null;
            for (String name : children.keySet()) {
                if (children.get(name).containsKey(title)) {
                    child = name;
                }
            }
            if (child == null) {
                throw new RuntimeException("映射文件" + configPath + "中找不到列：" + title);
            }
            // Example: header [Name, Phone, Relation, Age] with Phone and Relation in child set
            // contacts yields [name, {contacts: [phone, relation]}, age]; a later contacts column
            // after Age would open a second group.
            if (!child.equals(lastChild)) {
                childProps = new ArrayList<Object>();
                result.add(new Object[]{child, childProps});
                lastChild = child;
            }
            // childProps is non-null here because the first child column always passes the group
            // check above.
            childProps.add(children.get(child).get(title));
        }
        // 子实体的列转为 {子集合名: Object[]}
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i) instanceof Object[]) {
                Object[] pair = (Object[]) result.get(i);
                JSONObject json = new JSONObject();
                json.put((String) pair[0], ((List<Object>) pair[1]).toArray());
                result.set(i, json);
            }
        }
        // Entries are property-name strings or single-key JSONObjects, in header order.
        return result.toArray();
    }

    /**
     * 映射文件中主实体的列名及其comment
     */
    public LinkedHashMap<Object, Object> getCommont(String hbmPath) {
        LinkedHashMap<Object, Object> result = new LinkedHashMap<Object, Object>();
        for (Iterator it = classes(hbmPath).get(0).elementIterator("property"); it.hasNext(); ) {
            Element property = (Element) it.next();
            Element column = property.element("column");
            if (column != null && column.elementText("comment") != null) {
                // Keyed by column name, unlike titles, which maps comment to property name.
                result.put(column.attributeValue("name"), column.elementText("comment"));
            }
        }
        return result;
    }

    // 属性标题 -> 属性名
    private Map<String, String> titles(Element cls) {
        Map<String, String> titles = new LinkedHashMap<String, String>();
        for (Iterator it = cls.elementIterator("property"); it.hasNext(); ) {
            Element property = (Element) it.next();
            Element column = property.element("column");
            if (column != null && column.elementText("comment") != null) {
                titles.put(column.elementText("comment"), property.attributeValue("name"));
            }
        }
        return titles;
    }

    private List<Element> classes(String path) {
        try (InputStream is = ResourceHelper.getStream(path)) {
            SAXReader reader = new SAXReader();
            // Stops the parser from fetching an external DTD named in the DOCTYPE.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(is).getRootElement().elements("class");
        } catch (Exception e) {
            // Any failure, including a missing file, surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
