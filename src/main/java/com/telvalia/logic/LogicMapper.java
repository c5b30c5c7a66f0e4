/*
 * Maps logic aliases to logic file paths loaded from classpath XML. Class loading parses
 * module.xml, then the logic.xml of each module and direct sub-module, then the root logic.xml,
 * into one shared concurrent map of alias to attributes. Lookups first try the thread's branch
 * directory. Its logic.xml is parsed lazily into the same map under "dir_alias" keys, and a
 * "/dir/logics/alias.logic" resource serves as a further fallback before the common path.
 */
package com.telvalia.logic;

import com.telvalia.ThreadResource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 解析logic.xml
 */
public class LogicMapper {
	static Logger LOGGER = Logger.getLogger(LogicMapper.class);
	// 别名保存的map
	private static Map<String, Map<String, String>> map;

	static {
		// Any parse failure escapes this static initializer, so the class fails to initialize and
		// every later use of it fails.
		loadMap();
	}

	// 根据别名返回路径
	public static String getLogic(String alias) {
		// Branch overrides are consulted only for aliases the common configuration already
		// defines; an alias known solely to a branch gives null.
		if (map.containsKey(alias)) {
			String result = getLogicByUser(alias);
			if (result != null) {
				return result;
			}
			return map.get(alias).get("path");
		}
		return null;
	}

	// 返回配置map
	public static Map<String, Map<String, String>> getMap() {
		// The live shared map is returned, so entries added later by branch lookups appear in it.
		return map;
	}

	// 根据别名，属性返回属性值
	public static String getAttr(String alias, String name) {
		if (map.containsKey(alias)) {
			return map.get(alias).get(name);
		}
		return null;
	}

	/**
	 * 根据请求头中的分公司标识，返回对应公司的逻辑配置文件路径,没有分公司或没有对应分公司则使用通用配置
	 */
	public static String getLogicByUser(String alias) {
		// 存在分公司
		String dir = ThreadResource.ComponentDir.get();
		if (dir == null) {
			return null;
		} else {
			// Fallback resource, e.g. dir "bj" and alias "pay" give "/bj/logics/pay.logic",
			// checked only when the branch file yields no entry.
			String path = "/" + dir + "/logics/" + alias + ".logic";
			// A branch entry, once loaded, stays in the shared map; an alias the branch lacks
			// parses the branch file again, which then stops at its first alias already loaded.
			if (map.containsKey(dir + '_' + alias)) {
				return map.get(dir + '_' + alias).get("path");
			} else {
				// 解析分公司配置文件
				SAXReader reader = new SAXReader();
				try {
					// Reads "filiale/<dir>/logic.xml"; a missing file or a duplicate key both
					// throw and are caught below, leaving entries stored before the failure in the
					// map.
					parseOneModule(dir, reader, "filiale", true);
					// 返回逻辑路径
					if (map.containsKey(dir + '_' + alias)) {
						return map.get(dir + '_' + alias).get("path");
					}
				} catch (Exception e) {
					LOGGER.error(
							"Logic运行请求头包含分公司：" + dir
									+ ",获取分公司配置文件异常:" + path + ",忽略请求头配置");
				}
			}
			// 查看是否含有对应的通用的logic文件
			if (LogicMapper.class.getResource(path) != null) {
				return path;
			}
		}
		return null;
	}

	// 加载别名map，先加载module.xml，然后加载封装的logic.xml
	private static void loadMap() {
		// 请求中会加入分公司的配置，用并发安全的map
		map = new ConcurrentHashMap<String, Map<String, String>>();
		SAXReader reader = new SAXReader();

		// 根据module.xml文件的各个module，读取目录下的logic.xml，添加路径前缀
		InputStream module = LogicMapper.class.getClassLoader()
				.getResourceAsStream("module.xml");
		try {
			if (module != null) {
				parseModule(module);
			}
			// 解析工程的logic.xml
			InputStream f = LogicMapper.class.getClassLoader()
					.getResourceAsStream("logic.xml");
			if (f != null) {
				// With no module name, paths get only the "logics/" prefix and no duplicate check
				// runs, so an alias here replaces a module entry of the same name.
				loadOneMap(f, reader, null, null, false);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	// 解析一个logic文件
	private static void loadOneMap(InputStream input, SAXReader reader,
			String name, String parent, Boolean isFiliale) throws Exception {
		Document document = reader.read(input);
		Element root = document.getRootElement();
		// Only direct "logic" children of the root are read; log, mobile and language may be
		// absent and are then stored as null.
		for (Iterator it = root.elementIterator("logic"); it.hasNext();) {
			Element element = (Element) it.next();
			String aliasLogic = element.attribute("alias").getValue();
			// 解析分公司配置则为分公司某配置建立识别名称
			if (isFiliale) {
				aliasLogic = name + "_" + aliasLogic;
			}
			String pathLogic = element.attribute("path").getValue();
			String log = element.attributeValue("log");
			String mobile = element.attributeValue("mobile");
			String language = element.attributeValue("language");
			// 抛出别名已经存在异常
			if (name != null && map.containsKey(aliasLogic)) {
				throw new Exception("别名" + aliasLogic + "已存在");
			}
			String path = getPath(name, parent, pathLogic);
			Map<String, String> logic = new HashMap<String, String>();
			logic.put("alias", aliasLogic);
			logic.put("path", path);
			logic.put("log", log);
			logic.put("mobile", mobile);
			logic.put("language", language);
			map.put(aliasLogic, logic);
		}
	}

	// 获取路径
	private static String getPath(String name, String parent, String path) {
		// With path "a.logic": no name gives "logics/a.logic", name "order" gives
		// "order/logics/a.logic", and parent "sys" gives "sys/order/logics/a.logic".
		return name == null ? "logics/" + path : (parent == null ? name
				+ "/logics/" + path : parent + "/" + name + "/logics/" + path);
	}

	// 解析module文件及其下一级子module
	private static void parseModule(InputStream input) throws Exception {
		SAXReader reader = new SAXReader();
		Document document = reader.read(input);
		Element root = document.getRootElement();
		// Only two levels are read, each top-level module and its direct sub-modules; deeper
		// nesting is ignored.
		for (Iterator it = root.elementIterator("module"); it.hasNext();) {
			Element elm = (Element) it.next();
			String name = elm.attribute("name").getValue();
			parseOneModule(name, reader, null, false);
			for (Iterator subit = elm.elementIterator("module"); subit
					.hasNext();) {
				Element selm = (Element) subit.next();
				String sname = selm.attribute("name").getValue();
				parseOneModule(sname, reader, name, false);
			}
		}
	}

	// 解析单个module，name为模块名称，parent为父模块名称，没有为null。
	private static void parseOneModule(String name, SAXReader reader,
			String parent, boolean isFiliale) throws Exception {
		String logicPath = parent == null ? name + "/logic.xml" : parent + "/"
				+ name + "/logic.xml";
		InputStream moduleLogic = LogicMapper.class.getClassLoader()
				.getResourceAsStream(logicPath);
		if (moduleLogic == null) {
			// Unlike an absent module.xml or root logic.xml, a listed module lacking its logic.xml
			// is an error.
			throw new RuntimeException("注意！！！找不到文件：" + logicPath);
		}
		loadOneMap(moduleLogic, reader, name, parent, isFiliale);
	}
}
