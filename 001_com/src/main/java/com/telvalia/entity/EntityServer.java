/*
 * Builds an in-memory catalog of Hibernate entity metadata and uses it to turn nested JSON rows
 * into hand-built SQL insert and update statements. The catalog records, per entity, its table, id
 * column, id generator, version column, plain columns, collection and one-to-one links,
 * many-to-one inverses and subclass discriminators. loadMetaData must run first: it fills the
 * static metaMap through getMetaData, reads subclass.xml files into subclasses and entityLiftMap,
 * then adds the inverses. partialSave walks a row: doUpdate or doInsert writes it, then child rows
 * under link properties are saved recursively with the parent's id as the foreign key value. All
 * SQL runs on the session from SessionPool, and normalizeValue formats each value as a literal for
 * its column type and dialect.
 */
package com.telvalia.entity;

import com.af.util.Pair;
import com.telvalia.module.ModuleMapper;
import com.telvalia.path.PathServer;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.sql.SqlMapper;
import com.telvalia.sql.SqlServer;
import com.telvalia.transaction.SessionPool;
import com.telvalia.util.JsonHelper;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.SqlHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.id.Assigned;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.GUIDGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.SequenceGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.internal.SessionImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.Type;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 模型保存接口类
 */
@Component
@Transactional
public class EntityServer {
  /**
   * 数据库方言
   */
  private static final String DIALECT_SQLSERVER = "SqlServer";
  /**
   * Dialect codes returned by findDialect; normalizeValue and normalizeVer compare against them to
   * choose between Oracle functions and plain quoted literals.
   */
  private static final String DIALECT_ORACLE = "Oracle";

  /**
   * 列类型常量
   */
  private static final String COL_STRING = "STRING";
  /**
   * Column type codes produced by normalizeType from Hibernate type names; normalizeValue picks
   * the literal format from these codes, and NOT_SUPPORTED always ends in a 504 WebException
   * there.
   */
  private static final String COL_DATE = "DATE";
  private static final String COL_TIME = "TIME";
  private static final String COL_BOOLEAN = "BOOLEAN";
  private static final String COL_NUMBER = "NUMBER";
  private static final String COL_NOTSUPPORTED = "NOT_SUPPORTED";

  /**
   * 标识符类型常量
   */
  private static final String ID_GUID = "ID_GUID";
  /**
   * Id generator codes stored under "idGenerator" by getMetaData; doInsert writes an id column for
   * GUID, SEQ, ASSIGNED and FOREIGNER, while for AUTO it leaves the column out and reads the key
   * back from rawJdbcUpdate.
   */
  private static final String ID_SEQ = "ID_SEQ";
  private static final String ID_AUTO = "ID_AUTO";
  private static final String ID_ASSIGNED = "ID_ASSIGNED";
  private static final String ID_FOREIGNER = "ID_FOREIGNER";

  /**
   * hibernate元数据保存哈希图，每个元数据对象是一个哈希图对象。key是某个定义的常量(如entityName, tableName等)，值分别是对应的定义
   */
  public static HashMap<String, HashMap<String, Object>> metaMap = new HashMap<String, HashMap<String, Object>>();

  /**
   * 实体父实体保存哈希图
   */
  public static HashMap<String, String> entityLiftMap = new HashMap<String, String>();

  /**
   * 日志对象
   */
  static Logger log = Logger.getLogger(EntityServer.class);

  /**
   * 配置文件中的sessionFactory
   */
  @Autowired
  public SessionFactory sessionFactory;

  /**
   * 注入的类，负责从数据库读取你定义的路径的内容
   *
   */
  @Autowired
  private PathServer pathServer;

  /**
   * 注入的sql执行对象
   */
  @Autowired
  private SqlServer sqlServer;

  /**
   * session连接池
   */
  @Autowired
  private SessionPool sessionPool;

  /**
   * 保存方法，先将json转成map，再调用保存方法
   */
  @Deprecated
  public String save(String entityName, String values) throws Exception {
    // The values text must hold a "data" object; JsonHelper.toMap converts it against the entity
    // mapping before Hibernate's map-mode save or update, and the result is the JSON text {"id":
    // ...}.
    org.hibernate.Session session = sessionPool.getSession();
    JSONObject object = new JSONObject(values);
    JSONObject data = object.getJSONObject("data");
    Map<String, Object> map = JsonHelper.toMap(data, entityName, sessionFactory);
    JSONObject result = save(session, entityName, map);
    return result.toString();
  }

  /**
   * 保存方法，将map直接转成map，再调用保存方法
   */
  @Deprecated
  public String save(String entityName, Map<String, Object> map) throws Exception {
    // Same path as the JSON-text overload, but the map is handed straight to JsonHelper.toMap with
    // no "data" wrapper.
    org.hibernate.Session session = sessionPool.getSession();
    Map<String, Object> data = JsonHelper.toMap(map, entityName, sessionFactory);
    JSONObject result = save(session, entityName, data);
    return result.toString();
  }

  /**
   * 保存方法，将json直接转成map，再调用保持方法（对象不存在就插入，存在就更新）
   */
  @Deprecated
  public Object save(String entityName, JSONObject json) throws Exception {
    org.hibernate.Session session = sessionPool.getSession();
    Map<String, Object> data = JsonHelper.toMap(json, entityName, sessionFactory);
    JSONObject result = save(session, entityName, data);
    // Returns only the id value, not the wrapping JSON object.
    return result.get("id");
  }

  /**
   * 删除实体(根据id删除)
   */
  public String delete(String entityName, String id) throws Exception {
    // entityName must already be cached in metaMap by loadMetaData, or map is null and the
    // following get fails.
    HashMap<String, Object> map = metaMap.get(entityName);
    // The id is formatted by idType, so a STRING id abc becomes 'abc' while a NUMBER id 5 stays 5.
    String hql =
        "delete from " + map.get("tableName") + " where " + map.get("idColName") + "=" + normalizeValue(findDialect(), id, (String) map.get("idType"));// sqlserver和oracle有区别
    SqlHelper.bulkSQLUpdate(sessionPool.getSession(), hql);
    return "ok";
  }

  /**
   * 保存方法（插入或更新，根据id是否存在），hibernate的save和update，实体已存在会抛异常
   */
  private JSONObject save(Session session, String entityName,
                          Map<String, Object> map) {
    JSONObject result = new JSONObject();
    Serializable id = null;
    // A map with an "id" key goes to update, so a map without it is always inserted; Hibernate's
    // update needs the row to exist, which is why the choice rests on the key.
    if (map.containsKey("id")) {
      session.update(entityName, map);
      id = (Serializable) map.get("id");
    } else {
      id = session.save(entityName, map);
    }
    // 立即发送sql语句给数据库，执行insert/update命令
    session.flush();
    result.put("id", id);
    return result;
  }

  /**
   * 确定【数据库类型】(区分oracle和sqlserver)
   */
  public String findDialect() throws Exception {
    SessionFactoryImplementor sf = (SessionFactoryImplementor) sessionFactory;
    // The configured Hibernate Dialect name is lowercased and matched by substring; any database
    // other than these two throws, so delete and partialSave only run on SQL Server or Oracle.
    String dialect = sf.getDialect().toString().toLowerCase();
    if (dialect.contains("sqlserver"))
      return DIALECT_SQLSERVER;
    else if (dialect.contains("oracle"))
      return DIALECT_ORACLE;
    else
      throw new Exception("数据库方言配置异常。");
  }

  /**
   * 校正【数据类型】：int、float、bool、string、date、commonTimestamp
   */
  private String normalizeType(String type) {
    // Type names are compared lowercased, so "Yes_No" and "yes_no" both give BOOLEAN; any name not
    // listed falls through to NOT_SUPPORTED.
    type = type.toLowerCase();
    if ("string".equals(type))
      return COL_STRING;
    else if ("date".equals(type))
      return COL_DATE;
    else if ("time".equals(type) || "timestamp".equals(type))
      return COL_TIME;
    else if ("boolean".equals(type) || "yes_no".equals(type))
      return COL_BOOLEAN;
    else if ("integer".equals(type) || "double".equals(type)
        || "big_decimal".equals(type) || "big_integer".equals(type))
      return COL_NUMBER;
    return COL_NOTSUPPORTED;
  }

  /**
   * 从hibernate获取【metadata】，对调用getClassMetadata方法获取到的数据做处理
   */
  private HashMap<String, Object> getMetaData(String entityName)
      throws Exception {
    // 第一次获取后会保存在metaMap中，第二次获取直接从该map中获取即可
    if (metaMap.containsKey(entityName)) {
      return metaMap.get(entityName);
    }

    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("entityName", entityName);
    // The metadata is cast to AbstractEntityPersister to reach the table name, column names and
    // identifier generator that ClassMetadata alone does not expose.
    ClassMetadata cmd = sessionFactory.getClassMetadata(entityName);
    AbstractEntityPersister aep = (AbstractEntityPersister) cmd;
    map.put("tableName", aep.getTableName());
    // 校正【id名称】、【id字段名称】、【id类型】
    // id名称：映射对应bean中的property
    // id字段名称：表的主键字段
    // id类型：Integer、Float、String等
    String attr = cmd.getIdentifierPropertyName();
    // Returning before metaMap.put leaves the entity out of the cache, so loadMetaData's second
    // pass later logs a warning for it and gives it no inverses.
    if (attr == null) {
      log.warn("停止处理【" + entityName + "】的映射，可能含有不支持的映射结构");
      return null;
    }
    map.put("idName", attr);
    // Only the first column of the id property is kept, so every generated statement addresses the
    // row by a single key column.
    map.put("idColName", aep.getPropertyColumnNames(attr)[0]);
    // idType is also reused below as the type of every foreign key column pointing back to this
    // entity.
    String idType = normalizeType(cmd.getIdentifierType().getName());
    map.put("idType", idType);
    // 校正【id生成器】：guid、assigned、sequence、identity、foreign
    IdentifierGenerator idg = aep.getIdentifierGenerator();
    if (idg instanceof org.hibernate.id.GUIDGenerator) {
      map.put("idGenerator", ID_GUID);
    } else if (idg instanceof org.hibernate.id.UUIDGenerator) {
      map.put("idGenerator", ID_GUID);
    } else if (idg instanceof UUIDHexGenerator) {
      map.put("idGenerator", ID_GUID);
    } else if (idg instanceof SequenceGenerator) {
      String name = ((SequenceGenerator) idg).getSequenceName();
      // The sequence is created while metadata loads, and its name is kept so doInsert can fetch
      // nextval through getLastSeqId.
      createSequence(name);
      map.put("sequence", name);
      map.put("idGenerator", ID_SEQ);
    } else if (idg instanceof IdentityGenerator) {
      /** 特指数据库自带的自增列 */
      map.put("idGenerator", ID_AUTO);
    } else if (idg instanceof Assigned) {
      map.put("idGenerator", ID_ASSIGNED);
    } else if (idg instanceof ForeignGenerator) {
      map.put("idGenerator", ID_FOREIGNER);
    } else {
      // loadMetaData catches this and prints the stack trace; since metaMap.put has not happened
      // yet, the entity stays out of the cache.
      throw new Exception("Unsupported id generator strategy:"
          + idg.getClass().getName());
    }
    // 校正【版本字段】
    // 乐观锁是ORM常用到的一个功能，也叫“版本验证”（Version Check）。
    // 因为“乐观锁”要判断如果发现数据变化就不更新，所以需要记录更新时间。
    // 在ORM领域，默认是为表增加一个数字字段，称之为“版本号”。
    if (cmd.isVersioned()) {
      // The version property is located by index into the property names; verType later decides
      // whether normalizeVer writes the current time or an incremented counter.
      attr = cmd.getPropertyNames()[cmd.getVersionProperty()];
      map.put("verName", attr);
      map.put("verColName", aep.getPropertyColumnNames(attr)[0]);
      map.put("verType", normalizeType(cmd.getPropertyType(attr).getName()));
    }
    /* 校正列（普通列）、连接表（连表）、一对一关系、一对多关系 */
    // 普通列（columns）
    // key：属性名（bean），value：第一个是表字段名，第二个是字段类型
    HashMap<String, Pair> columns = new HashMap<String, Pair>();
    map.put("columns", columns);
    // 连接表（links）
    // key：属性名，value：第一个是连表名（实体名），第二个是字段名
    HashMap<String, Pair> links = new HashMap<String, Pair>();
    map.put("links", links);
    // 一对一关系（两表互相针对）
    HashMap<String, Pair> onetoone = new HashMap<String, Pair>();
    map.put("onetoone", onetoone);
    // 一对多关系（多表针对）
    HashMap<String, Pair> onetomany = new HashMap<String, Pair>();
    map.put("onetomany", onetomany);
    // 递归处理关联实体前先放入映射map，互相关联的实体不会无限递归
    metaMap.put(entityName, map);
    for (String property : cmd.getPropertyNames()) {
      Type type = cmd.getPropertyType(property);
      log.debug("property: " + property + "," + type.getClass().getName());
      // 一对多关系（可以和一对一的【类型】一起处理）
      if (type instanceof CollectionType || type instanceof OneToOneType) {
        SessionFactoryImplementor sf = (SessionFactoryImplementor) sessionFactory;
        Joinable ja;
        String linkEntity;
        if (type instanceof CollectionType) {
          CollectionType st = (CollectionType) type;
          ja = st.getAssociatedJoinable(sf);
          linkEntity = st.getAssociatedEntityName(sf);
        } else {
          OneToOneType st = (OneToOneType) type;
          ja = st.getAssociatedJoinable(sf);
          linkEntity = st.getAssociatedEntityName(sf);
          log.debug("one-to-one direction: " + st.getForeignKeyDirection());
        }
        // type.getName() = com.telvalia.pojo.Router.identies
        // entityName = com.telvalia.pojo.Router
        String foreignkey = ja.getKeyColumnNames()[0];
        String link;
        if (type instanceof OneToOneType) {
          link = property;
        } else {
          // link没有使用property，因为property没有使用超级类名称
          link = ja.getName().substring(entityName.length() + 1);
          HashMap<String, Object> linkedMap;
          // A self-referencing collection reuses the map being built; otherwise getMetaData
          // recurses and may return a partly built map already registered by the early put.
          if (linkEntity.equals(entityName))
            linkedMap = map;
          else
            linkedMap = getMetaData(linkEntity);
          // associations on the child metadata is keyed by the owning entity name and holds the
          // foreign key column and this entity's id type; doUpdate and doInsert read it to write
          // the parent id into that column.
          if (linkedMap.containsKey("associations")) {
            HashMap<String, Object> pkfk = (HashMap<String, Object>) linkedMap
                .get("associations");
            pkfk.put(entityName, new Pair(foreignkey, idType));
          } else {
            HashMap<String, Object> pkfk = new HashMap<String, Object>();
            pkfk.put(entityName, new Pair(foreignkey, idType));
            linkedMap.put("associations", pkfk);
          }
        }
        // Every collection and one-to-one goes into links, which partialSave walks; onetomany and
        // onetoone keep the same entries split by kind.
        links.put(link, new Pair(linkEntity, foreignkey));
        if (type instanceof CollectionType) {
          onetomany.put(link, new Pair(linkEntity, foreignkey));
        } else {
          onetoone.put(link, new Pair(linkEntity, foreignkey));
        }
      } else if (type instanceof ManyToOneType) {
        // many-to-one在loadMetaData中作为反向关系处理，这里不用处理
      } else { // 普通列
        // Plain properties keep only their first column, so a property mapped to several columns
        // is written to one of them.
        String columnName = ((AbstractEntityPersister) cmd)
            .getPropertyColumnNames(property)[0];
        columns.put(property, new Pair(columnName, normalizeType(type.getName())));
      }
    }
    // 添加到映射map中
    metaMap.put(entityName, map);
    return map;
  }

  /**
   * 创建序列（sqlserver下不用，oracle下用到）
   */
  private void createSequence(String name) {
    // Oracle-style sequence DDL; on SQL Server it is only reached if a mapping uses a sequence
    // generator.
    String sql = "CREATE SEQUENCE " + name
        + "\nSTART WITH 1\nNOMAXvalue\nINCREMENT BY 1\nNOCYCLE\nCACHE 10\n";
    try {
      sqlServer.run(sql);
    } catch (SQLGrammarException e) {
      log.info("sequence创建失败：" + name);
    }
  }

  /**
   * 实现一个泛型的方法deepClone()，通过序列化实现深拷贝
   */
  public <T extends Serializable> T deepClone(T o) throws Exception {
    // Copies through Java serialization, so o and everything it reaches must be serializable;
    // callers use it to keep per-call metadata changes away from the shared metaMap entries.
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(byteOut);
    out.writeObject(o);
    out.flush();
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
        byteOut.toByteArray()));
    // 根据要返回的T的类型，来确定是否能进行转型。
    // 当T是子类型A2时，o为A2对象时，o.getClass()返回A2类型，可被转型
    // 当T是父类型A1时，o为A2对象时，o.getClass()返回A2类型，可被存放在以A1为类型的引用中
    return (T) o.getClass().cast(in.readObject());
  }

  /**
   * 增强元数据（继承过）的方法
   */
  private void enchanceMetaData(HashMap<String, Object> pmd,
                                String entityName) throws Exception {
    // md is the subclass entity's own cached metadata; pmd is a deep copy of its parent's, so
    // additions here affect only the current save.
    HashMap<String, Object> md = metaMap.get(entityName);
    HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
    HashMap<String, Pair> plinks = (HashMap<String, Pair>) pmd.get("links");
    // Subclass links are added to the parent copy, overwriting a parent link of the same name;
    // columns, table name and id settings remain those of the parent.
    for (String key : links.keySet()) {
      plinks.put(key, this.<Pair> deepClone(links.get(key)));
    }
    Map<String, Pair> sub;
    if (md.containsKey("subclasses"))
      sub = (LinkedHashMap<String, Pair>) md.get("subclasses");
    else
      sub = new LinkedHashMap<String, Pair>();
    Map<String, Pair> psub;
    if (pmd.containsKey("subclasses"))
      psub = (LinkedHashMap<String, Pair>) pmd.get("subclasses");
    else
      psub = new LinkedHashMap<String, Pair>();
    for (String key : sub.keySet()) {
      psub.put(key, this.<Pair> deepClone(sub.get(key)));
    }
    // Both maps must be present, which loadMetaData's second pass ensures for every cached entity;
    // subclass inverses replace parent ones with the same property name.
    HashMap<String, String> inv = (HashMap<String, String>) md
        .get("inverses");
    HashMap<String, String> pinv = (HashMap<String, String>) pmd
        .get("inverses");
    for (String key : inv.keySet()) {
      pinv.put(key, inv.get(key));
    }
    HashMap<String, Pair> invid;
    if (md.containsKey("inverseid"))
      invid = (HashMap<String, Pair>) md.get("inverseid");
    else
      invid = new HashMap<String, Pair>();
    HashMap<String, Pair> pinvid;
    if (pmd.containsKey("inverseid"))
      pinvid = (HashMap<String, Pair>) pmd.get("inverseid");
    else
      pinvid = new HashMap<String, Pair>();
    for (String key : invid.keySet()) {
      pinvid.put(key, this.<Pair> deepClone(invid.get(key)));
    }
  }

  /**
   * 入库保存方法，调用入库保存的方法
   */
  public String partialSave(String entityName, JSONObject row)
      throws Exception {
    HashMap<String, Object> md;
    // For a subclass listed in entityLiftMap, the row is saved against a copy of the parent's
    // metadata enriched with the subclass links and inverses, so it goes into the parent's table.
    if (entityLiftMap.containsKey(entityName)) {
      String pEntityName = entityLiftMap.get(entityName);
      md = this.<HashMap<String, Object>> deepClone(metaMap
          .get(pEntityName));
      enchanceMetaData(md, entityName);
    } else {
      // 根据实体名，通过数据表映射map得到对应的数据表
      md = metaMap.get(entityName);
    }
    String dialect = findDialect();
    // 调用入库方法，table和入库内容
    Serializable aid = partialSave(row, md, null, null, dialect);
    JSONObject result = new JSONObject();
    // The key is the id property name and the value its text form, for example {"id":"42"}.
    result.put((String) md.get("idName"), aid.toString());
    return result.toString();
  }

  /**
   * Parses the text and delegates to the JSONObject overload.
   */
  public String partialSave(String entityName, String values) throws Exception {
    JSONObject row = new JSONObject(values);
    return partialSave(entityName, row);
  }

  /**
   * 入库保存方法,增量入库，执行实际的入库操作
   */
  private Serializable partialSave(JSONObject row,
                                   HashMap<String, Object> md, Object pIdValue,
                                   String pEntityName, String dialect) throws Exception {

    // A JSON null id is treated like an absent one, so such a row is inserted.
    Object idValue = null;
    String idName = (String) md.get("idName");
    String idType = (String) md.get("idType");
    if (row.has(idName)) {
      idValue = row.get(idName);
    }
    HashMap<String, Pair> columns = (HashMap<String, Pair>) md.get("columns");
    HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
    int affectedRows;
    boolean isInsert = false;
    // With a generated id a present id always means update; with an assigned id the database is
    // queried, so {"code":"A1"} is an update when a row with A1 exists and an insert carrying A1
    // otherwise.
    if (idValue != null && idValue != JSONObject.NULL) {
      // 自定义主键生成策略
      if (!md.get("idGenerator").equals(ID_ASSIGNED)) {
        //  内置主键类型的情况下，既然id不空，则认为是更新
        //  这种方式破坏了hibernate用id来判断更新与插入的原则
        isInsert = false;
        affectedRows = doUpdate(row, md, pIdValue, pEntityName, dialect,
            idValue, idType, columns);
      } else {
        // 自定义主键类型的情况下，需要查询数据库实际是否存在主键记录
        // 这里表面上用了外部的id与内部assigned的id相混合，容易出错
        if (hasKeyRow(dialect, (String) md.get("tableName"),
            (String) md.get("idColName"), idValue, idType)) {
          // 如果实际存在主键记录，就是更新
          isInsert = false;
          affectedRows = doUpdate(row, md, pIdValue, pEntityName,
              dialect, idValue, idType, columns);
        } else {
          isInsert = true;
          affectedRows = doInsert(row, md, pIdValue, pEntityName,
              dialect, idName, idType, columns);
        }
      }
    } else {
      affectedRows = doInsert(row, md, pIdValue, pEntityName, dialect,
          idName, idType, columns);
    }
    // 0 affected rows usually means the update's version condition no longer matched; a row
    // holding only one key makes doUpdate return -1, which passes this check without writing
    // anything.
    if (affectedRows == 0) {
      log.debug("修改失败，数据在其他地方可能被修改。");
      throw new WebException(505, "修改失败，数据在其他地方可能被修改。");
    }
    // 插入时id由doInsert放回row中，这里取出
    idValue = row.get(idName);
    // 将id删除，防止后续处理出现问题
    if (isInsert) {
      row.remove(idName);
    }
    // 其他属性循环遍历
    Iterator<String> itr = row.keys();
    // Each key naming a link is saved recursively with this row's id as the parent id and this
    // entity as the parent name, which lets the child find its foreign key in its associations.
    while (itr.hasNext()) {
      String attr = itr.next();
      if (links.containsKey(attr) && row.has(attr)) {
        Pair pair = links.get(attr);
        // pair.col is the linked entity name, used to fetch the child metadata.
        HashMap<String, Object> cmd = metaMap.get(pair.col);
        String cEntityName = (String) md.get("entityName");
        // the attr has been altered to null
        if (row.isNull(attr)) {
          // An explicit null deletes only when the property name equals the linked entity name;
          // the child row whose id column equals this row's id is removed, and the key is skipped
          // otherwise.
          if (pair.col.equals(attr)) {
            deleteOneToOne(dialect, (String) cmd.get("tableName"),
                (String) cmd.get("idColName"), row.get(idName),
                idType);
          }
          continue;
        }
        Object obj = row.get(attr);
        // An array saves each element as its own child row; a single object is saved once.
        if (obj instanceof JSONArray) {
          JSONArray rows = row.getJSONArray(attr);
          for (int i = 0; i < rows.length(); i++) {
            partialSave(rows.getJSONObject(i), cmd, idValue, cEntityName, dialect);
          }
        } else {
          partialSave((JSONObject) obj, cmd, idValue, cEntityName, dialect);
        }
      }
    }
    // The id is returned in whatever form the row held it: the generated hex string, the sequence
    // value or generated key as text, or the caller's own value.
    return (Serializable) idValue;
  }

  private void deleteOneToOne(String dialect, String tableName, String idCol, Object idValue, String idType) {
    // Deletes by key only, using the parent's id type to format the value.
    String sql = "delete from " + tableName + " where " + idCol + "="
        + normalizeValue(dialect, idValue, idType);
    log.debug("一对一删除sql:" + sql);
    SQLUpdate(sql);
  }

  /**
   * 判断是否有主键的记录
   */
  private boolean hasKeyRow(String dialect, String tableName, String idColName,
                            Object idValue, String idType) {
    // Runs "select 1" on the key and reports true when at least one row comes back.
    return sessionPool.getSession().createSQLQuery(
        "select 1 from " + tableName + " where " + idColName + "="
            + normalizeValue(dialect, idValue, idType)).list()
        .size() > 0;
  }

  /**
   * 入库保存－更新操作
   */
  private int doUpdate(JSONObject row, HashMap<String, Object> md,
                       Object pIdValue, String pEntityName, String dialect,
                       Object idValue, String idType,
                       HashMap<String, Pair> columns) throws Exception {

    // A row with one key, normally just the id, has nothing to set, so -1 is returned before any
    // validation or SQL.
    if (row.keySet().size() == 1)
      return -1;

    //rule validation
    RulesValidation.ruleValidation(row, (String) md.get("entityName"), "update");

    // An absent version value becomes null, so normalizeVer writes 1 for a counter version.
    Object verValue = null;
    String verName = (String) md.get("verName");
    String verType = (String) md.get("verType");
    if (verName != null && row.has(verName)) {
      verValue = row.get(verName);
    }
    StringBuilder sb = new StringBuilder();
    String foreignkey = null;
    // In a child save, a direct association with the parent entity sets the foreign key to the
    // parent's id first; doInsert also accepts ancestors through hasParent, but this only matches
    // the exact name.
    if (pEntityName != null) {
      HashMap<String, Pair> associations;
      associations = (HashMap<String, Pair>) md.get("associations");
      if (associations != null && associations.containsKey(pEntityName)) {
        Pair pair = associations.get(pEntityName);
        foreignkey = pair.col;
        sb.append(" " + foreignkey + "="
            + normalizeValue(dialect, pIdValue, pair.type) + ", ");
      }
    }
    // The version column is set to its next value: a row carrying version 3 gets 4, and the where
    // clause added below still requires 3, so a concurrent change yields 0 rows.
    if (verName != null) {
      sb.append(" " + md.get("verColName") + "=" + normalizeVer(dialect, verValue, verType)
          + ", ");
    }
    Iterator<String> itr = row.keys();
    while (itr.hasNext()) {
      String attr = itr.next();
      // Only mapped plain columns are written; the foreign key and version are skipped because
      // they were set above, and link, inverse or unknown keys are ignored.
      if (columns.containsKey(attr) && !attr.equals(foreignkey)
          && !attr.equals(verName)) {
        Pair pair = columns.get(attr);
        sb.append(" " + pair.col
            + "="
            + (row.isNull(attr) ? "null, " : normalizeValue(dialect, row
            .get(attr), pair.type) + ", "));
      }
    }
    // For example {"id":1,"foo":2} on an entity without version or parent association leaves the
    // set part empty and is rejected here.
    if (sb.length() == 0) {
      log.debug("提交的数据错误：" + row.toString());
      throw new Exception("提交的数据错误：" + row.toString());
    }
    // Every fragment ends with ", ", so the last two characters are dropped before the table name
    // is prepended.
    sb.delete(sb.length() - 2, sb.length());
    sb.insert(0, "update " + md.get("tableName") + " set ");
    sb.append(" where " + md.get("idColName") + " = "
        + normalizeValue(dialect, idValue, idType));
    if (md.get("verName") != null) {
      sb.append(" and " + md.get("verColName") + "="
          + normalizeValue(dialect, verValue, verType));
    }
    log.debug("生成的更新sql: " + sb);
    int affectedRow = SQLUpdate(sb.toString());
    // After the parent table, the first subclass whose discriminator matches the row also gets its
    // own table updated.
    if (md.containsKey("subclasses")) {
      Map<String, Pair> subclasses = (LinkedHashMap<String, Pair>) md
          .get("subclasses");

      for (String sentity : subclasses.keySet()) {
        Pair p = subclasses.get(sentity);
        // A missing or null discriminator property stops the search, so no subclass table is
        // touched.
        if (row.isNull(p.col)) {// no discriminator is present
          break;
        }

        // The discriminator text may be a comma list; with "A,B" configured, a row value of "B"
        // matches through ",B".
        String dv = row.getString(p.col);
        if (p.type.equals(dv) || p.type.contains(dv + ",")
            || p.type.contains("," + dv)) {
          StringBuffer buf = new StringBuffer();
          HashMap<String, Object> smd = metaMap
              .get(sentity);

          // Subclass columns present in the row are written, except the id; JSON null becomes a
          // null literal.
          String keyAttr = (String) smd.get("idName");
          HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd
              .get("columns");

          for (String attr : attrs.keySet()) {
            if (attr.equals(keyAttr)) {
              continue;
            }

            if (!row.has(attr)) {
              continue;
            }

            p = attrs.get(attr);

            buf.append(p.col
                + "="
                + normalizeValue(dialect, row.isNull(attr) ? null : row
                .get(attr), p.type) + ", ");
          }
          // The subclass update runs only if some subclass column was present, and it is keyed by
          // the same id value as the parent row.
          if (buf.length() > 0) {
            buf.delete(buf.length() - 2, buf.length());
            buf.insert(0, "update " + smd.get("tableName") + " set ");
            buf.append(" where " + smd.get("idColName") + " = "
                + normalizeValue(dialect, idValue, idType));

            log.debug("生成的子更新sql: " + buf);
            SQLUpdate(buf.toString());
          }

          // Subclass links not already links of the parent are saved recursively with the subclass
          // as parent entity, so their foreign keys resolve against the subclass associations.
          HashMap<String, Pair> links = (HashMap<String, Pair>) smd
              .get("links");
          HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md
              .get("links");
          Iterator<String> itrLink = row.keys();
          while (itrLink.hasNext()) {
            String attr = itrLink.next();
            if (pLinks.containsKey(attr))
              continue;
            if (links.containsKey(attr) && row.has(attr)) {
              Pair pair = links.get(attr);
              HashMap<String, Object> cmd = metaMap.get(pair.col);
              String cEntityName = (String) smd.get("entityName");
              // the attr has been altered to null
              if (row.isNull(attr)) {
                if (pair.col.equals(attr)) {
                  deleteOneToOne(dialect, (String) cmd.get("tableName"),
                      (String) cmd.get("idColName"), idValue,
                      idType);
                }
                continue;
              }
              Object obj = row.get(attr);
              if (obj instanceof JSONArray) {
                JSONArray rows = row.getJSONArray(attr);
                for (int i = 0; i < rows.length(); i++) {
                  partialSave(rows.getJSONObject(i), cmd, idValue, cEntityName, dialect);
                }
              } else {
                partialSave((JSONObject) obj, cmd, idValue, cEntityName, dialect);
              }
            }
          }
          // Only the first matching subclass is processed.
          break;
        }
      }
    }
    // Many-to-one values given as nested objects are saved after the row itself.
    handleInverses(row, md, dialect);
    return affectedRow;
  }

  /**
   * 处理many-to-one
   *
   * @param row
   * @param md
   * @param dialect
   * @throws Exception
   */
  private void handleInverses(JSONObject row, HashMap<String, Object> md, String dialect)
      throws Exception {
    // inverses maps each many-to-one property to its target entity and is filled by loadMetaData;
    // the entity must have passed that step.
    HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");

    for (String inverse : inverses.keySet()) {
      if (row.isNull(inverse)) {
        continue;
      }
      // A nested object is saved as a top-level row with no parent id, so it is inserted or
      // updated on its own; scalar values are not handled here.
      Object arow = row.get(inverse);
      if (arow instanceof JSONObject) {
        HashMap<String, Object> amd = metaMap.get(inverses.get(inverse));
        partialSave((JSONObject) arow, amd, null, null, dialect);
      }
    }
  }

  /**
   * 入库保存－插入操作
   */
  private int doInsert(JSONObject row, HashMap<String, Object> md,
                       Object pIdValue, String pEntityName, String dialect,
                       String idName, String idType,
                       HashMap<String, Pair> columns) throws Exception {

    // An absent version value gives the first counter value 1, or the current time for a time
    // version.
    Object verValue = null;
    String verName = (String) md.get("verName");
    String verType = (String) md.get("verType");
    if (verName != null && row.has(verName)) {
      verValue = row.get(verName);
    }
    String idColName = (String) md.get("idColName");
    StringBuilder sbCols = new StringBuilder();
    StringBuilder sbValues = new StringBuilder();
    String foreignkey = null;
    // Associations whose owner is the parent entity or has it as an ancestor receive the parent
    // id; with entityLiftMap Sub→Base and parent Base, an association keyed Sub matches.
    if (pEntityName != null) {
      HashMap<String, Pair> associations;
      associations = (HashMap<String, Pair>) md.get("associations");
      if (associations != null) {
        for (String ass : associations.keySet()) {
          if (!ass.equals(pEntityName) && !hasParent(ass, pEntityName))
            continue;
          Pair pair = associations.get(ass);
          foreignkey = pair.col;
          // A foreign key column shared by several matching associations is listed only once.
          if (sbCols.indexOf(foreignkey + ",") == -1) {
            sbCols.append(foreignkey + ", ");
            sbValues.append(normalizeValue(dialect, pIdValue, pair.type)
                + ", ");
          }
        }
      }
    }

    if (verName != null) {
      sbCols.append(md.get("verColName") + ", ");
      sbValues.append(normalizeVer(dialect, verValue, verType) + ", ");
    }
    Iterator<String> itr = row.keys();
    while (itr.hasNext()) {
      String attr = itr.next();
      if (columns.containsKey(attr) && !attr.equals(foreignkey)
          && !attr.equals(verName)) {
        Pair pair = columns.get(attr);
        sbCols.append(pair.col + ", ");
        sbValues.append(row.isNull(attr) ? "null, " : (normalizeValue(
            dialect, row.get(attr), pair.type) + ", "));
      }
    }
    String idStrategy = (String) md.get("idGenerator");
    // The UUID's dashes are removed, giving 32 hex characters, and it is written back into the row
    // so partialSave can return it and child rows can use it.
    if (idStrategy.equals(ID_GUID)) {
      sbCols.append(idColName + ", ");
      String guid = UUID.randomUUID().toString().replace("-", "");
      sbValues.append("'" + guid + "', ");
      row.put(idName, guid);
    } else if (idStrategy.equals(ID_SEQ)) {
      sbCols.append(idColName + ", ");
      String aid = getLastSeqId((String) md.get("sequence"));
      sbValues.append(aid + ", ");
      row.put(idName, aid);
    } else if (idStrategy.equals(ID_ASSIGNED)) {
      sbCols.append(idColName + ", ");
      sbValues.append(normalizeValue(dialect, row.get(idName), idType)
          + ", ");
      row.put(idName, row.get(idName));
    } else if (idStrategy.equals(ID_FOREIGNER)) {
      sbCols.append(idColName + ", ");
      // 使用父实体的id
      String aid = normalizeValue(dialect, pIdValue, idType);
      sbValues.append(aid + ", ");
      row.put(idName, pIdValue);
    }
    // A scalar many-to-one value is written as-is into the inverseid column, formatted with the
    // target id type; a nested object contributes the value stored under that column name inside
    // it.
    if (md.containsKey("inverses")) {
      HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
      HashMap<String, Pair> inversesid = (HashMap<String, Pair>) md.get("inverseid");
      for (String inverse : inverses.keySet()) {
        if (row.isNull(inverse)) {
          continue;
        }
        Object arow = row.get(inverse);
        log.debug("发现多对一属性赋值:");
        if (!(arow instanceof JSONObject)) {
          Pair pair = inversesid.get(inverse);
          sbCols.append(pair.col + ", ");
          sbValues.append(normalizeValue(dialect, arow, pair.type) + ", ");
          log.debug("发现多对一属性赋值:属性:" + pair.col + "，值：" + arow);
          continue;
        }
        sbCols.append(inverse + ", ");
        JSONObject json = (JSONObject) arow;
        Pair pair = inversesid.get(inverse);
        arow = json.get(pair.col);
        sbValues.append(normalizeValue(dialect, arow, pair.type) + ", ");
        log.debug("发现多对一属性赋值:属性:" + pair.col + "，值：" + arow);
      }
    }
    // Both builders are trimmed of their trailing ", " before being joined into "insert into table
    // (cols) values (vals)".
    sbCols.delete(sbCols.length() - 2, sbCols.length());
    sbCols.insert(0, "insert into " + md.get("tableName") + " (");
    sbValues.delete(sbValues.length() - 2, sbValues.length());
    sbCols.append(") values (");
    sbCols.append(sbValues);
    sbCols.append(")");
    log.debug("生成的插入sql；" + sbCols);
    int affectedRows = 1;
    // For a database identity column the insert runs through raw JDBC, which returns the row count
    // in pair.col and the generated key text in pair.type; the key is put into the row.
    if (idStrategy.equals(ID_AUTO)) {
      Pair pair = rawJdbcUpdate(sbCols.toString());
      row.put(idName, pair.type);
      affectedRows = Integer.parseInt(pair.col);
    } else {
      affectedRows = SQLUpdate(sbCols.toString());
    }
    // The subclass table row reuses the parent row's id as its key column value.
    if (md.containsKey("subclasses")) {
      Map<String, Pair> subclasses = (LinkedHashMap<String, Pair>) md
          .get("subclasses");

      for (String sentity : subclasses.keySet()) {
        Pair p = subclasses.get(sentity);
        if (row.isNull(p.col)) {// no discriminator is present
          break;
        }

        String dv = row.getString(p.col);
        if (p.type.equals(dv) || p.type.contains(dv + ",")
            || p.type.contains("," + dv)) {
          StringBuffer fields = new StringBuffer();
          StringBuffer vals = new StringBuffer();
          HashMap<String, Object> smd = metaMap
              .get(sentity);

          String keyCol = (String) smd.get("idColName");
          fields.append(keyCol + ", ");
          vals.append(normalizeValue(dialect, row.get(idName), idType)
              + ", ");

          HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd
              .get("columns");
          for (String attr : attrs.keySet()) {
            if (row.has(attr)) {
              p = attrs.get(attr);
              // The parent foreign key column chosen above is skipped here so it is not listed
              // twice.
              if (!p.col.equals(foreignkey)) {
                fields.append(p.col + ", ");
                vals.append(normalizeValue(dialect,
                    row.isNull(attr) ? null : row.get(attr), p.type)
                    + ", ");
              }
            }
          }

          // Many-to-one columns of the subclass are taken from the row, either from a nested
          // object's key column or from a scalar value.
          if (smd.containsKey("inverseid")) {
            HashMap<String, Pair> lookup = (HashMap<String, Pair>) smd
                .get("inverseid");
            for (String property : lookup.keySet()) {
              if (!row.has(property) || row.isNull(property))
                continue;
              Object obj = row.get(property);
              if (obj instanceof JSONObject) {
                Pair pair = lookup.get(property);
                JSONObject record = (JSONObject) obj;
                if (record.has(pair.col) && !record.isNull(pair.col)) {
                  fields.append(pair.col + ", ");
                  vals.append(normalizeValue(dialect, record.get(pair.col),
                      pair.type) + ", ");
                }
              } else {
                Pair pair = lookup.get(property);
                fields.append(pair.col + ", ");
                vals.append(normalizeValue(dialect, row.get(property),
                    pair.type) + ", ");
              }
            }
          }
          // Foreign keys from the parent's associations are added only if the subclass table has
          // that column, a parent id exists and the column is not already listed.
          foreignkey = null;
          HashMap<String, Pair> associations;
          associations = (HashMap<String, Pair>) md.get("associations");
          if (associations != null)
            for (String ass : associations.keySet()) {
              Pair pair = associations.get(ass);
              foreignkey = pair.col;
              if (attrs.containsKey(foreignkey) && pIdValue != null
                  && fields.indexOf(foreignkey + ", ") == -1) {
                fields.append(foreignkey + ", ");
                vals.append(normalizeValue(dialect, pIdValue, pair.type)
                    + ", ");
              }
            }

          fields.delete(fields.length() - 2, fields.length());
          vals.delete(vals.length() - 2, vals.length());
          fields.insert(0, "insert into " + smd.get("tableName") + " (");
          fields.append(") values (");
          fields.append(vals);
          fields.append(")");
          log.debug("生成的子插入sql: " + fields);
          SQLUpdate(fields.toString());

          // Subclass-only links are saved recursively with the new row's id as parent id and the
          // subclass as parent entity.
          HashMap<String, Pair> links = (HashMap<String, Pair>) smd
              .get("links");
          HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md
              .get("links");
          Iterator<String> itrLink = row.keys();
          while (itrLink.hasNext()) {
            String attr = itrLink.next();
            if (pLinks.containsKey(attr))
              continue;
            if (links.containsKey(attr) && row.has(attr)) {
              Pair pair = links.get(attr);
              HashMap<String, Object> cmd = metaMap.get(pair.col);
              String cEntityName = (String) smd.get("entityName");

              // the attr has been altered to null
              if (row.isNull(attr)) {
                if (pair.col.equals(attr)) {
                  deleteOneToOne(dialect, (String) cmd.get("tableName"),
                      (String) cmd.get("idColName"), row.get(idName),
                      idType);
                }
                continue;
              }
              Object obj = row.get(attr);
              if (obj instanceof JSONArray) {
                JSONArray rows = row.getJSONArray(attr);
                for (int i = 0; i < rows.length(); i++) {
                  partialSave(rows.getJSONObject(i), cmd, row.get(idName),
                      cEntityName, dialect);
                }
              } else {
                partialSave((JSONObject) obj, cmd, row.get(idName),
                    cEntityName, dialect);
              }
            }
          }
          // Only the first matching subclass gets a row.
          break;
        }
      }
    }
    // Nested many-to-one objects are saved after the insert, as separate top-level rows.
    handleInverses(row, md, dialect);
    return affectedRows;
  }

  /**
   * 獲取當前表下的子表表名
   *
   * @param tableName
   * @return
   */
  public List<String> getChildName(String tableName) {
    // 表中没有子表 空队列 否则为子表名队列
    List<String> childTable = new ArrayList<String>();
    // 是否存在该表映射 metaMap
    if (metaMap.containsKey(tableName)) {
      log.debug("Parents table is exist");
      // Despite the parameter name, metaMap is keyed by entity name, so an entity name must be
      // passed; the result lists subclass entity names in the order loadSubclass added them, or is
      // empty.
      HashMap<String, Object> map = metaMap.get(tableName);
      // 如果存在 则判断是否有子表 判断是否含有子表的关键字subclasses
      Map<String, Object> childmap = (LinkedHashMap<String, Object>) map
          .get("subclasses");
      // 如果存在 则取出map中所有key
      if (childmap != null) {
        log.debug("Get all child tables");
        Set<String> keys = childmap.keySet();
        Iterator<String> iter = keys.iterator();
        int i = 0;
        while (iter.hasNext()) {
          childTable.add(iter.next());
          i++;
        }
      }
    }
    return childTable;
  }

  /**
   * 判断当前的实体是否有父实体（继承类）
   *
   * @param entity
   * @param pEntityName
   * @return
   */
  private boolean hasParent(String entity, String pEntityName) {
    String pEntity;
    // Walks entityLiftMap upward: with C→B and B→A, hasParent(C, A) checks B, then A, and returns
    // true; an entity is never counted as its own parent.
    if (!entityLiftMap.containsKey(entity))
      return false;
    while (entityLiftMap.containsKey(entity)) {
      pEntity = entityLiftMap.get(entity);
      if (pEntity.equals(pEntityName)) {
        return true;
      }
      entity = pEntity;
    }
    return false;
  }

  /**
   * 使用原生JDBC来保存(主要针对数据库自带的自增主键)
   */
  private Pair rawJdbcUpdate(String sql) throws Exception {
    Pair pair = new Pair("", "");
    // Uses the JDBC connection behind the pooled session and asks the driver for generated keys.
    Connection con = ((SessionImpl) sessionPool.getSession()).connection();
    PreparedStatement statement = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    int affectedRows = statement.executeUpdate();
    pair.col = affectedRows + "";
    // With no inserted row, type stays empty and the count "0" makes partialSave throw its 505.
    if (affectedRows == 0){
      return pair;
    }
    ResultSet rs = statement.getGeneratedKeys();
    if (rs.next()) {
      // The first generated key is read as a long, so only numeric identity keys are supported.
      pair.type = rs.getLong(1) + "";
      rs.close();
      statement.close();
    } else {
      throw new Exception("得到插入记录id失败。");
    }
    return pair;
  }

  /**
   * 执行SQL更新(插入和修改任何数据的指令)
   */
  private int SQLUpdate(String sql) {
    // Runs native SQL on the pooled session and returns the affected row count.
    SQLQuery query = sessionPool.getSession().createSQLQuery(sql);
    return query.executeUpdate();
  }

  private String query(String sql) {
    SQLQuery query = sessionPool.getSession().createSQLQuery(sql);
    // Returns the first column of the first row as text; an empty result throws.
    return query.list().get(0) + "";
  }

  /**
   * 获取插入记录的id：需要一个sequence
   */
  private String getLastSeqId(String seq) throws Exception {
    // Oracle nextval syntax selected from dual, used only for the ID_SEQ strategy.
    return query("select " + seq + ".nextval newid from dual");
  }

  /**
   * 规整化版本
   */
  private String normalizeVer(String dialect, Object verValue, String verType) {
    // A time version is the current time: Oracle uses the database clock, other dialects the
    // application clock formatted as yyyy-MM-dd HH:mm:ss.
    if (verType.equals(COL_TIME)) {
      if (dialect.equals(DIALECT_ORACLE))
        return "current_timestamp";
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return "'" + sdf.format(new Date()) + "'";
    }
    // A counter version is the old value plus one, so "3" becomes 4 and null becomes 1;
    // non-integer text throws NumberFormatException.
    if (verValue == null)
      return "1";
    return Integer.parseInt(verValue + "") + 1 + "";
  }

  /**
   * 规整化值
   */
  private String normalizeValue(String dialect, Object value, String valType) {
    // Null becomes the SQL null literal for every type.
    if (value == null)
      return "null";
    // 字符串字面量中的单引号需转义
    String text = String.valueOf(value).replace("'", "''");
    // Quoted with inner quotes doubled, so it's becomes 'it''s'.
    if (valType.equals(COL_STRING)) {
      return "'" + text + "'";
    } else if (valType.equals(COL_NUMBER)) {
      // Empty text becomes null; other non-Number values must parse as BigDecimal, so "12.5" is
      // written as 12.5 and "abc" raises 504.
      if (value.equals(""))// 如果由前台输入的数字转换过来的空，就会有这个现象
        return "null";
      if (!(value instanceof Number)) {
        try {
          new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
          throw new WebException(504, "传递数据类型出错");
        }
      }
      return value + "";
    } else if (valType.equals(COL_BOOLEAN)) {
      // Oracle booleans are written as 'Y' or 'N'; on SQL Server Byte and Integer values pass
      // through and Booleans become 1 or 0.
      if (dialect.equals(DIALECT_ORACLE))
        return "'" + ((Boolean) value ? "Y" : "N") + "'";
      if (value instanceof Byte) // sqlServer有bit类型，所以直接为bit类型时，要新增这个if分支再转成字符串
        return value.toString();
      if (value instanceof Integer)// sqlServer中bit类型对应jdbc等同于integer类型，这里再转下数据类型
        return value.toString();
      return (Boolean) value ? "1" : "0";
    } else if (valType.equals(COL_DATE)) {
      // Oracle dates keep only the first 10 characters and parse them as YYYY-MM-DD; other
      // dialects get the text quoted.
      if (dialect.equals(DIALECT_ORACLE))
        return "TO_DATE(SUBSTR('" + text + "', 1, 10), 'YYYY-MM-DD')";
      return "'" + text + "'";
    } else if (valType.equals(COL_TIME)) {
      // Oracle timestamps are parsed with YYYY-MM-DD HH24:MI:SS, so the text must be in that
      // shape.
      if (dialect.equals(DIALECT_ORACLE))
        return "TO_TIMESTAMP('" + text + "', 'YYYY-MM-DD HH24:MI:SS')";
      return "'" + text + "'";
    }
    // Reached for NOT_SUPPORTED or any unknown code.
    throw new WebException(504, "传递数据类型出错");
  }

  /**
   * 加载元数据
   * <p>
   * 流程如下：
   * </p>
   * <p>
   * 1.会将值映射和对象映射的表保存到内存中（全局变量metaMap中，初始化的时候调用getMetaData）。
   * </p>
   * <p>
   * 2.加载映射信息，会先加载subclass.xml，再加载各模块中的subclass.xml（定义父子映射）。
   * </p>
   * <p>
   * 3.关联多对一关系（调用getPropertyType）。
   * </p>
   */
  public void loadMetaData() {
    // 获取数据库映射存入内存里面
    Map<String, ClassMetadata> map = sessionFactory.getAllClassMetadata();
    // First pass: each mapped entity is cached; a failure is printed and the loop continues with
    // the next entity.
    for (String entityName : map.keySet()) {
      try {
        // 获取单个表元数据，直接调用sessionFactory.getClassMetadata，然后对get到的数据对象metaMap做处理
        getMetaData(entityName);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // xml解析
    SAXReader reader = new SAXReader();
    // 加载subclass的metadata信息
    if (SqlMapper.class.getClassLoader().getResourceAsStream("subclass.xml") != null) {
      InputStream input = SqlMapper.class.getClassLoader()
          .getResourceAsStream("subclass.xml");
      loadSubclass(reader, input);
    }
    Map<String, Map<String, String>> maps = ModuleMapper.getSubClassMap();
    for (String moduleName : maps.keySet()) {
      // The empty module name stands for the root path; other names become a folder prefix.
      if (!"".equals(moduleName)) {
        moduleName = moduleName + "/";
      }
      // 要能确实到底加载的是class依赖包中的，还是jar包中的
      if (SqlMapper.class.getResourceAsStream("/" + moduleName + "subclass.xml") == null) {
        log.debug(moduleName + "模块下无subclass.xml文件");
        continue;
      }
      InputStream input = SqlMapper.class.getClassLoader().getResourceAsStream(moduleName + "subclass.xml");
      loadSubclass(reader, input);
    }
    // Inverses are built in a second pass because each many-to-one needs its target's idType from
    // metaMap, which is only complete after the first pass.
    for (String entityName : map.keySet()) {
      try {
        HashMap<String, Object> hash = metaMap.get(entityName);
        if (hash != null) {
          ClassMetadata cmd = sessionFactory
              .getClassMetadata(entityName);
          HashMap<String, String> inverses = new HashMap<String, String>(16);
          hash.put("inverses", inverses);
          HashMap<String, Pair> inverseMap = new HashMap<String, Pair>(16);
          hash.put("inverseid", inverseMap);
          for (String property : cmd.getPropertyNames()) {
            Type type = cmd.getPropertyType(property);
            if (type instanceof ManyToOneType) {
              ManyToOneType mto = (ManyToOneType) type;
              String linkedEntity = mto.getAssociatedEntityName();
              String colName = mto.getAssociatedJoinable(
                  (SessionFactoryImplementor) sessionFactory)
                  .getKeyColumnNames()[0];
              inverses.put(property, linkedEntity);
              // A target entity missing from metaMap throws here; the exception is printed and
              // this entity's inverses stay partly filled.
              inverseMap.put(property, new Pair(colName,
                  (String) metaMap.get(linkedEntity).get("idType")));
            }
          }
        } else {
          log.warn("未处理【" + entityName + "】的反向多对一关系，可能含有不支持的映射结构");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    log.debug("meta data all loaded.");
  }

  /**
   * 加载子类层面的元数据
   */
  private void loadSubclass(SAXReader reader, InputStream input) {
    try {
      Document document = reader.read(input);
      // Each entity element must carry name, parentEntity, discriminator and discProperty
      // attributes, or getValue fails on a null attribute.
      Element root = document.getRootElement();
      Iterator it = root.elementIterator("entity");
      while (it.hasNext()) {
        Element elm = (Element) it.next();
        String entityName = elm.attribute("name").getValue();
        String parentEntity = elm.attribute("parentEntity").getValue();
        String discriminator = elm.attribute("discriminator").getValue();
        String discProperty = elm.attribute("discProperty").getValue();
        // Entries whose parent entity is not cached are skipped without a message.
        if (metaMap.containsKey(parentEntity)) {
          HashMap<String, Object> em = metaMap.get(parentEntity);
          LinkedHashMap<String, Pair> subclasses;
          if (em.containsKey("subclasses")) {
            subclasses = (LinkedHashMap<String, Pair>) em.get("subclasses");
          } else {
            subclasses = new LinkedHashMap<String, Pair>();
            em.put("subclasses", subclasses);
          }
          // Stored as Pair(discProperty, discriminator), which doUpdate and doInsert read as p.col
          // and p.type.
          subclasses.put(entityName, new Pair(discProperty, discriminator));
          entityLiftMap.put(entityName, parentEntity);
        }
      }
    } catch (DocumentException ex) {
      // Parse errors are rethrown unchecked, which aborts loadMetaData.
      throw new RuntimeException(ex);
    }
  }

  public void initParam() throws Exception {
    // Root parameters first, then each module; this relies on loadMetaData having filled metaMap,
    // since partialSave reads it.
    innerInitParam("");
    Map<String, Map<String, String>> map = ModuleMapper.getMap();
    for (String key : map.keySet()) {
      innerInitParam(key);
    }
  }

  // 已存在的同名参数会被跳过
  private void innerInitParam(String module) throws Exception {
    if (!"".equals(module)) {
      module = module + "/";
    }
    if (ResourceHelper.class.getResourceAsStream("/" + module + "param.json") == null) {
      log.debug("无param.json文件，不对参数进行初始化");
      return;
    }
    // Each top-level key of param.json becomes a parameter named by that key.
    String strConfig = ResourceHelper.getString(module + "param.json");

    String getParam = "t_parameter.(**)";
    // Existing parameter and single-value rows are read once, before the loop, for the name checks
    // below.
    JSONArray params = pathServer.query(getParam);

    String getSingle = "t_singlevalue.(*)";
    JSONArray singles = pathServer.query(getSingle);

    JSONObject json = new JSONObject(strConfig);
    for (String key : json.keySet()) {
      Object object = json.get(key);
      JSONObject param = new JSONObject();
      // An array value becomes a t_parameter row with nested f_paramvalues rows, saved as children
      // only if f_paramvalues is a link of t_parameter; each element must be a string or the cast
      // throws.
      if (object instanceof JSONArray) {
        if (contains(params, "name", key))
          continue;
        JSONArray array = new JSONArray(object.toString());
        param.put("name", key);
        JSONArray paramValues = new JSONArray();
        param.put("f_paramvalues", paramValues);
        for (Object obj : array) {
          String value = (String) obj;
          JSONObject paramValue = new JSONObject();
          paramValue.put("name", value);
          paramValues.put(paramValue);
        }
        partialSave("t_parameter", param);
      } else {
        // Any other value is stored in t_singlevalue as its string form.
        if (contains(singles, "name", key))
          continue;
        System.out.println("单值：" + object.toString());
        param.put("name", key);
        param.put("value", object.toString());
        partialSave("t_singlevalue", param);
      }
    }
  }

  /**
   * Each element must be a JSON object holding key; the comparison uses equals, so the value must
   * match by type as well as text.
   */
  private boolean contains(JSONArray params, String key, String value) {
    for (Object obj : params) {
      JSONObject json = (JSONObject) obj;
      if (json.get(key).equals(value))
        return true;
    }
    return false;
  }

  /**
   * action方法
   */
  public JSONObject action(JSONObject params) {
    log.debug("action:" + params);
    // Only the "save" method is handled, routed to partialSave; any other method yields an empty
    // object.
    String method = params.getString("method");
    if ("save".equals(method)) {
      String entity = params.getString("entity");
      JSONObject json = params.getJSONObject("data");
      try {
        String result = partialSave(entity, json);
        return new JSONObject(result);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return new JSONObject();
  }
}
