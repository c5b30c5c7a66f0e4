package com.af.path;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * 替身：代替厂商库中的 com.af.path.ISqlRunner（registry 中没有），只含调用到的成员。
 * 执行一条 sql，每行为按列别名取值的 map。
 */
public interface ISqlRunner {
    List<Map<String, Object>> queryToList(Session session, String sql);
}
