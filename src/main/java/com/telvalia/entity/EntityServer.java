/*
 * Writes ORM-mapped entities to the database in two ways. The deprecated save methods hand a map
 * to the Hibernate session. The partialSave family builds INSERT, UPDATE and DELETE text itself
 * from per-entity metadata cached in the static metaMap, then walks nested JSON to save children,
 * subclass tables and many-to-one references recursively. init must run first, because it sets the
 * dialect that normalizeValue and normalizeVer rely on. loadMetaData fills metaMap, entityLiftMap
 * and the inverse entries, and partialSave needs it to have run. initParam seeds parameter rows
 * through partialSave, and action exposes a JSON "save" command.
 */
package com.telvalia.entity;

import cn.hutool.core.util.StrUtil;

import com.af.util.Pair;
import com.telvalia.module.ModuleMapper;
import com.telvalia.path.PathServer;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.sensitive.SensitiveDataInterceptor;
import com.telvalia.sensitive.SensitiveFieldConfig;
import com.telvalia.sensitive.SensitiveFieldConfigLoader;
import com.telvalia.sql.SqlServer;
import com.telvalia.transaction.SessionPool;
import com.telvalia.util.IOTools;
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

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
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
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 功能：提供操作关系映射实体的服务，支持部分提交。
 */
@Component
@Transactional
public class EntityServer {
    /**
     * Dialect tags returned by findDialect; init picks one from the Hibernate dialect name, and
     * normalizeValue and normalizeVer branch on DIALECT_ORACLE to choose Oracle-specific literals.
     */
    public static final String DIALECT_SQLSERVER = "SqlServer";
    public static final String DIALECT_ORACLE = "Oracle";
    public static final String DIALECT_MYSQL = "MySQL";
    public static final String DIALECT_DM = "Dm";
    public static final String DIALECT_PostgreSQL = "PostgreSQL";
    // 字段类型
    private static final String COL_STRING = "STRING";
    /**
     * Normalized column types produced by normalizeType; normalizeValue switches on them to decide
     * how a value is written as a SQL literal.
     */
    private static final String COL_DATE = "DATE";
    private static final String COL_TIME = "TIME";
    private static final String COL_BOOLEAN = "BOOLEAN";
    private static final String COL_NUMBER = "NUMBER";
    private static final String COL_CLOB = "CLOB";
    /**
     * Any Hibernate type not listed in normalizeType maps here. normalizeValue's default branch
     * throws a 504 WebException for it, so a non-null value of such a column cannot be written by
     * partialSave.
     */
    private static final String COL_NOTSUPPORTED = "NOT_SUPPORTED";
    // 标识符生成算法
    private static final String ID_GUID = "ID_GUID";
    /**
     * Id strategy tags that getMetaData picks from the Hibernate generator class. doInsert
     * switches on them to decide where the id value comes from. ID_AUTO has no case there: the id
     * column is left out of the INSERT and the database-generated key is read back through
     * rawJdbcUpdate.
     */
    private static final String ID_SEQ = "ID_SEQ";
    private static final String ID_AUTO = "ID_AUTO";
    private static final String ID_ASSIGNED = "ID_ASSIGNED";
    /**
     * With this strategy, doInsert takes the id from the parent id passed in during a cascade
     * save, so the child row shares the parent's key value.
     */
    private static final String ID_FOREIGNER = "ID_FOREIGNER";
    // 实体元数据映射表
    public static HashMap<String, HashMap<String, Object>> metaMap = new HashMap<String, HashMap<String, Object>>();
    // 实体关系映射表（子实体->父实体）
    public static HashMap<String, String> entityLiftMap = new HashMap<String, String>();
    static Logger log = Logger.getLogger(EntityServer.class);
    /**
     * Static and empty until init runs; findDialect is static and returns this value, so every
     * instance and static caller sees the same tag.
     */
    private static String dialectType = "";
    /**
     * Source of class metadata, the dialect and per-entity column names used throughout the
     * metadata and insert code.
     */
    @Autowired
    public SessionFactory sessionFactory;
    @Autowired
    private PathServer pathServer;
    /**
     * Runs the CREATE SEQUENCE statement in createSequence.
     */
    @Autowired
    private SqlServer sqlServer;
    /**
     * Supplies the Hibernate session for every native SQL statement the partialSave path issues,
     * including the existence check, updates, inserts and deletes.
     */
    @Autowired
    private SessionPool sessionPool;
    /**
     * Only its Configuration is used, passed to SensitiveFieldConfigLoader when an entity's
     * metadata is first built.
     */
    @Autowired
    private LocalSessionFactoryBean sessionFactoryBean;

    /**
     * Optional bean; when absent, partialSave skips the beforeSave hook and the row is written as
     * submitted.
     */
    @Autowired(required = false)
    private SensitiveDataInterceptor sensitiveDataInterceptor;

    /**
     * Lowercases the dialect's toString and tests substrings in a fixed order, so the first match
     * wins and the short "dm" test is reached only after sqlserver, oracle and mysql fail. An
     * unrecognized dialect throws, so bean creation fails and no other method runs with an empty
     * dialectType.
     */
    @PostConstruct
    public void init() throws Exception {
        SessionFactoryImplementor sf = (SessionFactoryImplementor) sessionFactory;
        String dialect = sf.getDialect().toString().toLowerCase();
        if (dialect.contains("sqlserver")) {
            dialectType = DIALECT_SQLSERVER;
        } else if (dialect.contains("oracle")) {
            dialectType = DIALECT_ORACLE;
        } else if (dialect.contains("mysql")) {
            dialectType = DIALECT_MYSQL;
        } else if(dialect.contains("dm")) {
            dialectType = DIALECT_DM;
        } else if(dialect.contains("postgresql")||dialect.contains("postgresplus")){
            dialectType = DIALECT_PostgreSQL;
        } else {
            throw new Exception("数据库方言配置异常。");
        }
    }

    // 实体数据保存服务（无参部分提交）
    @Deprecated
    public String save(String entityName, String values) throws Exception {
        Session session = sessionPool.getSession();
        JSONObject object = new JSONObject(values);
        JSONObject data = object.getJSONObject("data");
        Map<String, Object> map = JsonHelper.toMap(data, entityName, sessionFactory);
        JSONObject result=this.save(session,entityName,map);
        return result.toString();
    }

    // 实体数据保存服务（带参部分提交）
    @Deprecated
    public String save(String entityName, Map<String, Object> map) throws Exception {
        Session session = sessionPool.getSession();
        Map<String, Object> data= JsonHelper.toMap(map, entityName, sessionFactory);
        JSONObject result = this.save(session, entityName, data);
        return result.toString();
    }

    // 实体数据保存服务（带参部分提交）
    @Deprecated
    public Object save(String entityName, JSONObject json) throws Exception {
        Session session = sessionPool.getSession();
        Map<String, Object> map = JsonHelper.toMap(json, entityName, sessionFactory);
        JSONObject result = this.save(session, entityName, map);
        return result.get("id");
    }


    /**
     * Looks up the table and id column in metaMap, so an entity without cached metadata fails with
     * a NullPointerException. The id is rendered by normalizeValue with the entity's normalized id
     * type; for example a STRING id abc becomes 'abc'. The method returns "ok" whatever row count
     * the delete produces.
     */
    public String delete(String entityName, String id) {
        HashMap<String,Object> map=metaMap.get(entityName);
        String hql="delete from " + map.get("tableName") + " where " + map.get("idColName") + "=" + normalizeValue(findDialect(),id, (String)map.get("idType"));
        SqlHelper.bulkSQLUpdate(sessionPool.getSession(), hql);
        return "ok";
    }

    /**
     * 实体数据保存服务实现
     *
     * @param session    新建的session
     * @param entityName 实体名
     * @param map        实体数据Map
     */
    private JSONObject save(Session session, String entityName, Map<String, Object> map) {
        // Returns {"id": id}, where the id is the one passed in for an update or the one generated
        // by session.save for an insert.
        JSONObject result=new JSONObject();
        Serializable id = null;
        // The literal key "id" decides between update and insert, not the entity's metadata
        // idName.
        if (map.containsKey("id")) {
        	session.update(entityName, map);
        	id = (Serializable) map.get("id");
        }else {
        	id = session.save(entityName, map);
        }
        // 更新最新数据到数据库中
        session.flush();
        // 释放缓存中的实体对象
        session.evict(session.load(entityName, id));
        result.put("id", id);
        return result;
    }

    /**
     * Returns the tag set by init; before init it is the empty string, which matches no dialect
     * branch in normalizeValue.
     */
    public static String findDialect() {
        return dialectType;
    }

    /**
     * 数据库字段类型归一化
     *
     * @param type Hibernate 类型名
     * @return 归一化后的类型
     */
    private String normalizeType(String type) {
        // Lowercases the Hibernate type name first. For example "timestamp" becomes TIME, "yes_no"
        // becomes BOOLEAN, "big_decimal" becomes NUMBER, and any unlisted name such as "binary"
        // becomes NOT_SUPPORTED.
        type = type.toLowerCase();
        switch (type) {
            case "string":
                return COL_STRING;
            case "date":
                return COL_DATE;
            case "timestamp":
            case "time":
                return COL_TIME;
            case "yes_no":
            case "boolean":
                return COL_BOOLEAN;
            case "integer":
            case "big_decimal":
            case "big_integer":
            case "double":
            case "long":
                return COL_NUMBER;
            case "clob":
                return COL_CLOB;
            default:
                return COL_NOTSUPPORTED;
        }
    }

    /***
     * 获取实体的元数据（只保存在内存中）
     * 数据意义：
     *  entityName 实体名
     *  tableName 表名
     *  idName 主键属性名
     *  idColName 主键列名
     *  idType 主键数据类型（归一化后）
     *  idGenerator 主键生成规则
     *  sequence 序列名（当 idGenerator 属性值为ID_SEQ时有效）
     *  verName 乐观锁属性名
     *  verColName 乐观锁列名
     *  verType 乐观锁属性类型（归一化后）
     *  sensitiveFields 敏感字段配置
     *  columns 字段映射表
     *  links 多性关联（即外键关联）
     *  onetomany 一对多的所有连接
     *  onetoone 一对一的所有连接
     *  associations 级联新建的对应关系
     *  inverses 从外键信息
     *  inverseid 从外键主键信息
     * @param entityName 实体名
     * @return 实体的元数据
     * @throws Exception 映射表形式不支持的场合抛错
     */
    private HashMap<String, Object> getMetaData(String entityName) throws Exception {
        // A cache hit returns the shared map itself. Because the new map is cached before
        // associations are walked, a recursive call for an entity that links back here returns the
        // partly built map instead of recursing again.
        if (metaMap.containsKey(entityName)) {
            return metaMap.get(entityName);
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("entityName", entityName);
        ClassMetadata cmd = sessionFactory.getClassMetadata(entityName);
        // The persister cast gives access to table and column names that ClassMetadata does not
        // expose.
        AbstractEntityPersister aep = (AbstractEntityPersister) cmd;
        map.put("tableName", aep.getTableName());
        String attr = cmd.getIdentifierPropertyName();
        // Entities without a single identifier property return null before anything is cached, so
        // they stay out of metaMap and loadMetaData's second pass logs a warning for them.
        if (attr == null) { // 这里未考虑联合主键情况
            log.warn("停止处理【" + entityName + "】的映射，可能含有不支持的映射结构");
            return null;
        }
        map.put("idName", attr);
        // Only the first column of the id property is kept.
        map.put("idColName", aep.getPropertyColumnNames(attr)[0]);
        String idType = normalizeType(cmd.getIdentifierType().getName());
        map.put("idType", idType);
        // An unknown generator throws before the map is cached, so the entity stays out of
        // metaMap; loadMetaData catches the exception and prints it.
        IdentifierGenerator idg = aep.getIdentifierGenerator();
        if (idg instanceof GUIDGenerator || idg instanceof UUIDGenerator || idg instanceof UUIDHexGenerator) {
            map.put("idGenerator", ID_GUID);
        } else if (idg instanceof SequenceGenerator) {
            String name = ((SequenceGenerator) idg).getSequenceName();
            map.put("sequence", name);
            map.put("idGenerator", ID_SEQ);
        } else if (idg instanceof IdentityGenerator) {
            map.put("idGenerator", ID_AUTO);
        } else if (idg instanceof Assigned) {
            map.put("idGenerator", ID_ASSIGNED);
        } else if (idg instanceof ForeignGenerator) {
            map.put("idGenerator", ID_FOREIGNER);
        } else {
            throw new Exception("Unsupported id generator strategy:" + idg.getClass().getName());
        }
        // The version property is found by its index in the property name array; its column and
        // normalized type drive the optimistic-lock SET and WHERE clauses in doUpdate and the
        // initial value in doInsert.
        if (cmd.isVersioned()) {
            attr = cmd.getPropertyNames()[cmd.getVersionProperty()];
            map.put("verName", attr);
            map.put("verColName", aep.getPropertyColumnNames(attr)[0]);
            map.put("verType", normalizeType(cmd.getPropertyType(attr).getName()));
        }

        Configuration cfg = sessionFactoryBean.getConfiguration();
        HashMap<String, SensitiveFieldConfig> sensitiveFields
                = SensitiveFieldConfigLoader.loadSensitiveFieldConfigs(cfg, entityName);
        map.put("sensitiveFields", sensitiveFields);

        // columns maps property to Pair(column name, normalized type). links, onetoone and
        // onetomany map property to Pair(associated entity name, key column).
        HashMap<String, Pair> columns = new HashMap<String, Pair>();
        map.put("columns", columns);
        HashMap<String, Pair> links = new HashMap<String, Pair>();
        map.put("links", links);
        HashMap<String, Pair> onetoone = new HashMap<String, Pair>();
        map.put("onetoone", onetoone);
        HashMap<String, Pair> onetomany = new HashMap<String, Pair>();
        map.put("onetomany", onetomany);
        // 先缓存，相互关联的实体递归取元数据时直接取到
        metaMap.put(entityName, map);
        Joinable ja;
        String linkEntity;
        // Each property falls into one of three groups: collections and one-to-one go to links,
        // many-to-one is skipped here, and everything else becomes a plain column.
        for (String property : cmd.getPropertyNames()) {
            Type type = cmd.getPropertyType(property);
            if (type instanceof CollectionType || type instanceof OneToOneType) {
                SessionFactoryImplementor sf = (SessionFactoryImplementor) sessionFactory;
                if (type instanceof CollectionType) {
                    CollectionType st = (CollectionType) type;
                    ja = st.getAssociatedJoinable(sf);
                    linkEntity = st.getAssociatedEntityName(sf);
                } else {
                    OneToOneType st = (OneToOneType) type;
                    ja = st.getAssociatedJoinable(sf);
                    linkEntity = st.getAssociatedEntityName(sf);
                }
                // Only the first key column of the associated joinable is used.
                String foreignKey = ja.getKeyColumnNames()[0]; //取第一个主键,联合主键情况未来再说
                String link = "";
                // A one-to-one link is keyed by the property name itself; collections derive the
                // key from the role name.
                if (type instanceof OneToOneType) {
                    link = property;
                } else {
                    // 这个 substring 操作去掉集合角色名前面的实体名前缀，得到属性名
                    link = ja.getName().substring(entityName.length() + 1);
                    HashMap<String, Object> linkedMap;
                    // A collection of the same entity registers its association on the map being
                    // built, without a recursive call.
                    if (linkEntity.equals(entityName)) {
                        linkedMap = map;
                    } else {
                        linkedMap = this.getMetaData(linkEntity);
                    }
                    assert linkedMap != null;
                    // Registers on the child entity an entry from this parent entity's name to
                    // Pair(child FK column, parent id type). During a cascade, doInsert and
                    // doUpdate use it to write the parent id into the child's FK column.
                    if (linkedMap.containsKey("associations")) {
                        HashMap<String, Object> pkfk = (HashMap<String, Object>) linkedMap.get("associations");
                        pkfk.put(entityName, new Pair(foreignKey, idType));
                    } else {
                        HashMap<String, Object> pkfk = new HashMap<String, Object>();
                        pkfk.put(entityName, new Pair(foreignKey, idType));
                        linkedMap.put("associations", pkfk);
                    }
                }
                links.put(link, new Pair(linkEntity, foreignKey));
                // 当前实体的关联实体关系映射情况
                if (type instanceof CollectionType) {
                    onetomany.put(link, new Pair(linkEntity, foreignKey));
                } else {
                    onetoone.put(link, new Pair(linkEntity, foreignKey));
                }
            } else if (type instanceof ManyToOneType) {
                continue;
            } else {
                // An s_timestamp column is kept out of columns, so the plain-field loops in
                // doInsert and doUpdate do not write it.
                String columnName = ((AbstractEntityPersister) cmd).getPropertyColumnNames(property)[0];
                if (!columnName.equals("s_timestamp")) {
                    columns.put(property, new Pair(columnName, normalizeType(type.getName())));
                }
            }
        }
        // The same map object was already stored before the loop, so this put stores the same
        // reference again.
        metaMap.put(entityName, map);
        return map;
    }

    /**
     * 创建实体主键Sequence
     *
     * @param name Sequence名
     */
    private void createSequence(String name) {
        // The statement uses START WITH, NOMAXVALUE, NOCYCLE and CACHE clauses. A
        // SQLGrammarException from running it is logged at info level and swallowed, so the caller
        // continues either way.
        String sql = "CREATE SEQUENCE " + name + "\n" +
                "START WITH 1\n" +
                "NOMAXvalue\n" +
                "INCREMENT BY 1\n" +
                "NOCYCLE\n" +
                "CACHE 10\n";
        try {
            sqlServer.run(sql);
        } catch (SQLGrammarException e) {
            log.info("sequence创建失败：" + name);
        }
    }

    /**
     * 对象深拷贝
     *
     * @param o T
     * @param <T> 期望类名
     * @return T的一份拷贝
     * @throws Exception 序列化或反序列化失败
     */
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T deepClone(T o) throws Exception {
        // Copies by a round trip through Java serialization, so every object reachable from o must
        // be Serializable or writeObject throws. partialSave uses it so that enriching a parent's
        // metadata does not change the cached map.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(o);
        out.flush();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
        return (T) o.getClass().cast(in.readObject());
    }

    // 用子类实体的元数据增强父类实体元数据的副本
    private void enchanceMetaData(HashMap<String, Object> pmd, String entityName) throws Exception {
        // Copies the subclass entity's links, subclass entries, inverses and inverseid into pmd, a
        // deep copy of the parent's metadata. The table, id and columns stay the parent's, so the
        // row is written to the parent table first and the subclass table is reached through the
        // discriminator logic.
        HashMap<String, Object> md = metaMap.get(entityName);
        HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
        HashMap<String, Pair> plinks = (HashMap<String, Pair>) pmd.get("links");
        // Subclass link entries replace parent entries with the same property name.
        for (String key : links.keySet()) {
            plinks.put(key, deepClone(links.get(key)));
        }
        Map<String, Pair> sub, psub;
        if (md.containsKey("subclasses")) {
            sub = (LinkedHashMap<String, Pair>) md.get("subclasses");
        } else {
            sub = new LinkedHashMap<String, Pair>();
        }
        if (pmd.containsKey("subclasses")) {
            psub = (LinkedHashMap<String, Pair>) pmd.get("subclasses");
        } else {
            psub = new LinkedHashMap<String, Pair>();
        }
        for (String key : sub.keySet()) {
            psub.put(key, deepClone(sub.get(key)));
        }
        // Both maps must exist; loadMetaData gives "inverses" to every cached entity. Values are
        // plain entity names, so they are copied without cloning.
        HashMap<String, String> inv = (HashMap<String, String>) md.get("inverses");
        HashMap<String, String> pinv = (HashMap<String, String>) pmd.get("inverses");
        for (String key : inv.keySet()) {
            pinv.put(key, inv.get(key));
        }
        HashMap<String, Pair> invid, pinvid;
        if (md.containsKey("inverseid")) {
            invid = (HashMap<String, Pair>) md.get("inverseid");
        } else {
            invid = new HashMap<String, Pair>();
        }
        if (pmd.containsKey("inverseid")) {
            pinvid = (HashMap<String, Pair>) pmd.get("inverseid");
        } else {
            pinvid = new HashMap<String, Pair>();
        }
        for (String key : invid.keySet()) {
            pinvid.put(key, deepClone(invid.get(key)));
        }
    }

    /**
     * 对树形结构数据实体的部分保存（新增或修改）
     *
     * @param entityName 实体名
     * @param row        实体数据行
     * @return 实体对象的ID
     * @throws Exception 出现异常
     */
    public String partialSave(String entityName, JSONObject row) throws Exception {
        // Delegates with insert logging enabled.
        return partialSave(entityName, row, false);
    }

    /**
     * Entry point for saving a JSON tree. An entity registered in entityLiftMap is saved with its
     * direct parent's metadata, deep-copied and enriched with the subclass's own entries. Any
     * sensitive-data interceptor sees the row first. The result maps the id property name to the
     * id as text, for example {"id":"42"}.
     */
    public String partialSave(String entityName, JSONObject row, boolean isNoLog) throws Exception {
        // 根据实体名称获取实体的元数据信息
        HashMap<String, Object> md;
        if (entityLiftMap.containsKey(entityName)) {
            String pEntityName = entityLiftMap.get(entityName);
            md = deepClone(metaMap.get(pEntityName));
            this.enchanceMetaData(md, entityName);
        } else {
            md = metaMap.get(entityName);
        }
        String dialect = EntityServer.findDialect();
        if (sensitiveDataInterceptor != null) {
            sensitiveDataInterceptor.beforeSave(entityName, row, md);
        }
        Serializable aid = partialSave(row, md, null, null, dialect, isNoLog);
        JSONObject result = new JSONObject();
        // aid is the id read back from the row after the insert or update, so it holds a generated
        // GUID, sequence value or database key.
        result.put((String) md.get("idName"), aid.toString());
        return result.toString();
    }

    /**
     * 对树形结构数据实体的部分保存（新增或修改）
     *
     * @param entityName 实体名
     * @param values     实体数据
     * @return 实体对象的ID
     * @throws Exception 出现异常
     */
    public String partialSave(String entityName, String values) throws Exception {
        // Parses the text and then follows the JSONObject overload.
        JSONObject row = new JSONObject(values);
        return partialSave(entityName, row);
    }

    // 默认输出日志
    private Serializable partialSave(JSONObject row, HashMap<String, Object> md, Object pIdValue, String pEntityName, String dialect) throws Exception {
        return this.partialSave(row, md, pIdValue, pEntityName, dialect, false);
    }

    /**
     * 对树形结构数据实体的部分保存（新增或修改）
     *
     * @param row         实体数据行
     * @param md          实体的元数据
     * @param pIdValue    级联保存时父实体的ID值
     * @param pEntityName 级联保存时父实体名
     * @param dialect     当前数据库方言
     * @param isNoLog     是否不输出插入sql日志
     * @return 实体对象的ID
     * @throws Exception 出现异常
     */
    private Serializable partialSave(JSONObject row, HashMap<String, Object> md, Object pIdValue, String pEntityName, String dialect, boolean isNoLog) throws Exception {
        // 获取实体ID，ID属性名称，ID类型
        Object idValue = null;
        // Both values come from the metadata, so a row must use the entity's id property name for
        // its id to be recognized.
        String idName = (String) md.get("idName");
        String idType = (String) md.get("idType");
        if (row.has(idName)) {
            idValue = row.get(idName);
        }
        // 获取实体字段和从指项
        HashMap<String, Pair> columns = (HashMap<String, Pair>) md.get("columns");
        HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
        // 新增，修改记录，同时处理一对一关系，发现多对多关系递归处理
        int affectedRows;
        boolean isInsert = false;
        // A missing id or a JSON null selects insert.
        if (idValue == null || idValue == JSONObject.NULL) {
            affectedRows = doInsert(row, md, pIdValue, pEntityName, dialect, idName, idType, columns, isNoLog);
        } else {
            // With a generated id strategy, a present id means the row already exists, so it is
            // updated.
            if (!md.get("idGenerator").equals(ID_ASSIGNED)) {
                affectedRows = doUpdate(row, md, pIdValue, pEntityName, dialect, idValue, idType, columns);
            } else {
                // For assigned ids, a present id does not tell new from existing, so a SELECT 1 on
                // the id decides between update and insert.
                if (this.hasKeyRow(dialect, (String) md.get("tableName"), (String) md.get("idColName"), idValue, idType)) {
                    affectedRows = doUpdate(row, md, pIdValue, pEntityName, dialect, idValue, idType, columns);
                } else {
                    isInsert = true;
                    affectedRows = doInsert(row, md, pIdValue, pEntityName, dialect, idName, idType, columns, isNoLog);
                }
            }
        }
        // 更新是否成功
        if (affectedRows == 0) {
            JSONObject errorMsg = new JSONObject();
            errorMsg.put("status", -1);
            errorMsg.put("erroMsg", "修改数据失败，数据已在其他地方进行修改，请尝试重新操作");
            String msg = errorMsg.toString();
            log.error(msg);
            throw new WebException(505, msg);
        }
        // Read again because doInsert stores the generated or assigned id back into the row.
        idValue = row.get(idName);
        // idValue is already captured, so removing the id affects neither the returned id nor the
        // parent id passed to the children below.
        if (isInsert) {
            row.remove(idName);
        }
        // 处理实体字段信息后，关联实体信息处理
        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            if (!links.containsKey(attr) || !row.has(attr)) {
                continue;
            }
            Pair pair = links.get(attr);
            // pair 里面有两个 String 数据，col存的是实体名，type存的是外键列名
            HashMap<String, Object> cmd = metaMap.get(pair.col);
            String cEntityName = (String) md.get("entityName");
            // isNull is also true for a missing key. A null link deletes the other side only when
            // the linked entity name equals the property name, and it deletes the other table's
            // row whose id equals this row's id.
            if (row.isNull(attr)) {
                // 一对一的对方实体，删除对方的对应记录
                if (pair.col.equals(attr)) {
                    this.deleteOneToOne(dialect, (String) cmd.get("tableName"), (String) cmd.get("idColName"), row.get(idName), idType);
                }
                continue;
            }
            // 特殊情况：一对一、一对多进行级联新建
            Object obj = row.get(attr);
            // 一对多或多对多的对方实体
            if (obj instanceof JSONArray) {
                JSONArray rows = row.getJSONArray(attr);
                for (int i = 0; i < rows.length(); i++) {
                    this.partialSave(rows.getJSONObject(i), cmd, idValue, cEntityName, dialect);
                }
            } else { // 一对一对方实体
                this.partialSave((JSONObject) obj, cmd, idValue, cEntityName, dialect);
            }
        }
        return (Serializable) idValue;
    }

    /**
     * 一对一关系删除处理
     *
     * @param dialect     数据库方言
     * @param tableName   表名
     * @param idCol       id 列名
     * @param idValue     id 属性值
     * @param idType      id 类型
     */
    private void deleteOneToOne(String dialect, String tableName, String idCol, Object idValue, String idType) {
        // Deletes the row of the other entity whose id column equals the given value, rendered
        // with the given id type, and logs the statement before running it.
        String sql = "delete from " + tableName + " where " + idCol + "=" + this.normalizeValue(dialect, idValue, idType);
        log.info("一对一删除sql:" + sql);
        SQLUpdate(sql);
    }

    /**
     * 检查表中是否存在ID关键字
     *
     * @param tableName   表名
     * @param idColName   ID列名
     * @param idValue     ID对应值
     * @param idType      ID类型
     * @return true：有，false：无
     */
    private boolean hasKeyRow(String dialect, String tableName, String idColName, Object idValue, String idType) {
        // Returns true when the SELECT 1 on the id returns at least one row.
        return (sessionPool.getSession().createSQLQuery("select 1 from " + tableName + " where " + idColName + "=" + this.normalizeValue(dialect, idValue, idType)).list().size() > 0);
    }

    /**
     * 实体部分提交更新实现（包括子类实体的更新）
     *
     * @param row     实体数据行
     * @param md      实体的元数据
     * @param dialect 数据库方言
     * @param idValue id值
     * @param idType  id类型
     * @param columns 字段表
     * @return 更新记录数
     * @throws Exception 出现异常
     */
    private int doUpdate(JSONObject row, HashMap<String, Object> md, Object pIdValue, String pEntityName, String dialect, Object idValue, String idType, HashMap<String, Pair> columns)
            throws Exception {
        // A row with a single key can only hold the id, since doUpdate is reached only when an id
        // is present. It returns -1 with no SQL and no inverse handling, and partialSave accepts
        // that as success.
        if (row.keySet().size() == 1) { // ID之外需要别的字段，否则不需要处理
            return -1;
        }
        //执行更新操作前，进行规则验证
        RulesValidation.ruleValidation(row, (String) md.get("entityName"), "update");
        Object verValue = null;
        String verName = (String) md.get("verName");
        String verType = (String) md.get("verType");
        // verValue is the version the client last read. It is compared in the WHERE clause, and
        // normalizeVer computes the next value for SET.
        if (verName != null && row.has(verName)) {
            verValue = row.get(verName);
        }
        StringBuilder sb = new StringBuilder();
        String foreignkey = null;
        // In a cascade, only an association registered for exactly pEntityName sets the FK column
        // here. doInsert also accepts associations from subclasses of pEntityName.
        if (pEntityName != null) {
            HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
            if (associations != null) {
                if (associations.containsKey(pEntityName)) {
                    Pair pair = associations.get(pEntityName);
                    foreignkey = pair.col;
                    sb.append(" ").append(foreignkey).append("=").append(this.normalizeValue(dialect, pIdValue, pair.type)).append(", ");
                }
            }
        }
        // A versioned entity always gets its version column in SET, either incremented or set to
        // the current time for TIME versions.
        if (verName != null) {
            sb.append(" ").append(md.get("verColName")).append("=").append(this.normalizeVer(dialect, verValue, verType)).append(", ");
        }
        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            // The FK and version entries are skipped so they are not written twice. The FK test
            // compares property names with the FK column name.
            if (columns.containsKey(attr) && !attr.equals(foreignkey) && !attr.equals(verName)) {
                Pair pair = columns.get(attr);
                sb.append(" ").append(pair.col).append("=").append(row.isNull(attr) ? "null, " : (this.normalizeValue(dialect, row.get(attr), pair.type) + ", "));
            }
        }
        // An empty SET list means the row had no mapped column and no version or FK entry to
        // write, so no valid UPDATE can be formed.
        if (sb.length() == 0) {
            log.error("提交的数据错误：" + row);
            throw new Exception("提交的数据错误：" + row);
        }
        // Drops the trailing ", ". For example " name='a', code='b', " becomes " name='a',
        // code='b'".
        sb.delete(sb.length() - 2, sb.length());
        sb.insert(0, "update " + md.get("tableName") + " set ");
        sb.append(" where ").append(md.get("idColName")).append(" = ").append(this.normalizeValue(dialect, idValue, idType));
        // A versioned update must carry the current version. Without it the comparison is against
        // null, matches no row, and partialSave raises 505.
        if (md.get("verName") != null) {
            sb.append(" and ").append(md.get("verColName")).append("=").append(this.normalizeValue(dialect, verValue, verType));
        }
        log.info("生成的更新sql: " + sb);
        int affectedRow = SQLUpdate(sb.toString());
        // 依次更新子类信息
        if (md.containsKey("subclasses")) {
            Map<String, Pair> subclasses = (LinkedHashMap<String, Pair>) md.get("subclasses");
            for (String sentity : subclasses.keySet()) {
                Pair p = subclasses.get(sentity);
                if (row.isNull(p.col)) {
                    break;
                }
                String dv = row.getString(p.col);
                // p.type may list several discriminator values separated by commas. Wrapping both
                // sides in commas forces a whole-item match. For example, type "A,B" with value
                // "B" tests ",A,B," for ",B," and matches, while value "AB" does not.
                if (("," + p.type + ",").contains("," + dv + ",")) {
                    StringBuilder buf = new StringBuilder();
                    HashMap<String, Object> smd = metaMap.get(sentity);
                    String keyAttr = (String) smd.get("idName");
                    HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd.get("columns");
                    for (String attr : attrs.keySet()) {
                        // Only subclass fields present in the row are written, and the subclass's
                        // own id is skipped because the WHERE clause supplies it.
                        if (attr.equals(keyAttr) || !row.has(attr)) { //对方存在此字段才进行处理
                            continue;
                        }
                        p = attrs.get(attr);
                        buf.append(p.col).append("=").append(this.normalizeValue(dialect, row.isNull(attr) ? null : row.get(attr), p.type)).append(", ");
                    }
                    // 有子类字段才更新子类实体
                    if (buf.length() > 0) {
                        buf.delete(buf.length() - 2, buf.length());
                        buf.insert(0, "update " + smd.get("tableName") + " set ");
                        // The subclass table row is found by the same id value as the parent row.
                        buf.append(" where ").append(smd.get("idColName")).append(" = ").append(this.normalizeValue(dialect, idValue, idType));
                        log.info("生成的子更新sql: " + buf);
                        // 更新子类实体
                        this.SQLUpdate(buf.toString());
                    }
                    // 处理子类实体中的一对一关系的情况
                    HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
                    HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
                    Iterator<String> itrLink = row.keys();
                    while (itrLink.hasNext()) {
                        String attr = itrLink.next();
                        if (pLinks.containsKey(attr) || !links.containsKey(attr) || !row.has(attr)) {
                            continue;
                        }
                        Pair pair = links.get(attr);
                        // pair 里面有两个 String 数据，col存的是实体名，type存的是外键列名
                        HashMap<String, Object> cmd = metaMap.get(pair.col);
                        String cEntityName = (String) smd.get("entityName");
                        if (row.isNull(attr)) {
                            // 一对一的对方实体，删除对方的对应记录
                            if (pair.col.equals(attr)) {
                                this.deleteOneToOne(dialect, (String) cmd.get("tableName"), (String) cmd.get("idColName"), idValue, idType);
                            }
                            continue;
                        }
                        // 特殊情况：一对一、一对多进行级联保存
                        Object obj = row.get(attr);
                        // 一对多或多对多的对方实体
                        if (obj instanceof JSONArray) {
                            JSONArray rows = row.getJSONArray(attr);
                            for (int i = 0; i < rows.length(); i++) {
                                this.partialSave(rows.getJSONObject(i), cmd, idValue, cEntityName, dialect);
                            }
                        } else { // 一对一对方实体
                            this.partialSave((JSONObject) obj, cmd, idValue, cEntityName, dialect);
                        }
                    }
                    // Only the first matching subclass is updated.
                    break;
                }
            }
        }
        // 从外键属性维护方式的处理
        handleInverses(row, md, dialect);
        return affectedRow;
    }

    /**
     * For each many-to-one property whose value is a nested JSON object, saves that object as its
     * own root with no parent context. Scalar values and missing or null properties are skipped,
     * because doInsert writes them directly as FK values.
     */
    private void handleInverses(JSONObject row, HashMap<String, Object> md, String dialect) throws Exception {
        // 读取可维护的从外键属性列表，继续递归维护
        HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
        for (String inverse : inverses.keySet()) {
            if (row.isNull(inverse)) {
                continue;
            }
            Object arow = row.get(inverse);
            if (arow instanceof JSONObject) {
                HashMap<String, Object> amd = metaMap.get(inverses.get(inverse));
                partialSave((JSONObject) arow, amd, null, null, dialect);
            }
        }
    }

    /**
     * 实体部分提交插入实现（包括子类实体的插入）
     *
     * @param row        实体数据行
     * @param md         实体的元数据
     * @param dialect    数据库类型
     * @param idName     id属性名
     * @param idType     id类型
     * @param columns    字段信息表
     * @return 插入记录数
     * @throws Exception 出现异常
     */
    private int doInsert(JSONObject row, HashMap<String, Object> md, Object pIdValue, String pEntityName, String dialect, String idName, String idType, HashMap<String, Pair> columns) throws Exception {
        // Delegates with insert logging enabled.
        return doInsert(row, md, pIdValue, pEntityName, dialect, idName, idType, columns, false);
    }

    /**
     * 实体部分提交插入实现（包括子类实体的插入）
     *
     * @param row     实体数据行
     * @param md      实体的元数据
     * @param dialect 数据库类型
     * @param idName  id属性名
     * @param idType  id类型
     * @param columns 字段信息表
     * @return 插入记录数
     * @throws Exception 出现异常
     */
    private int doInsert(JSONObject row, HashMap<String, Object> md, Object pIdValue, String pEntityName, String dialect, String idName, String idType, HashMap<String, Pair> columns, Boolean isNoLog) throws Exception {
        // Builds parallel column and value lists, runs the INSERT, then inserts the matching
        // subclass row and cascades subclass links and inverses. Generated ids are written back
        // into row so that partialSave and child saves can read them.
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
        //级联新建主表传过去的主键外键，注意携带映射关系
        if (pEntityName != null) {
            HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
            //当前实体必须是级联新建的当前实体的子实体，因为级联新建可以多层
            if (associations != null) {
                for (String ass : associations.keySet()) {
                    // The association owner may be pEntityName itself or a subclass that lifts to
                    // it through entityLiftMap. For example, an association keyed "t_sub" matches
                    // parent "t_base" when t_sub lifts to t_base.
                    if (ass.equals(pEntityName) || this.hasParent(ass, pEntityName)) {
                        Pair pair = associations.get(ass);
                        foreignkey = pair.col;
                        //主键可能是数据库生成的外键设置的，所以在这不考虑，注意键值与名称对应
                        if (sbCols.indexOf(foreignkey + ",") == -1) {
                            sbCols.append(foreignkey).append(", ");
                            sbValues.append(this.normalizeValue(dialect, pIdValue, pair.type)).append(", ");
                        }
                    }
                }
            }
        }
        // A new row starts at version 1 when numeric, or at the current time when the version is a
        // timestamp.
        if (verName != null) {
            sbCols.append(md.get("verColName")).append(", ");
            sbValues.append(this.normalizeVer(dialect, verValue, verType)).append(", ");
        }
        Iterator<String> itr = row.keys();
        // 构造插入sql
        while (itr.hasNext()) {
            String attr = itr.next();
            if (columns.containsKey(attr) && !attr.equals(foreignkey) && !attr.equals(verName)) {
                Pair pair = columns.get(attr);
                sbCols.append(pair.col).append(", ");
                sbValues.append(row.isNull(attr) ? "null, " : (this.normalizeValue(dialect, row.get(attr), pair.type) + ", "));
            }
        }
        // The id column is added last. GUID gives a fresh UUID without hyphens, 32 hex characters
        // quoted. SEQ takes the sequence's next value. ASSIGNED uses the row's own id. FOREIGNER
        // copies the parent id. ID_AUTO adds no column.
        String idStrategy = (String) md.get("idGenerator");
        String aid;
        switch (idStrategy) {
            case ID_GUID:
                sbCols.append(idColName).append(", ");
                String guid = UUID.randomUUID().toString().replace("-", "");
                sbValues.append("'").append(guid).append("', ");
                row.put(idName, guid);
                break;
            case ID_SEQ:
                sbCols.append(idColName).append(", ");
                // 生成新ID
                aid = this.getLastSeqId((String) md.get("sequence"));
                sbValues.append(aid).append(", ");
                // 下一个ID放入属性id中
                row.put(idName, aid);
                break;
            case ID_ASSIGNED:
                sbCols.append(idColName).append(", ");
                aid = this.normalizeValue(dialect, row.get(idName), idType);
                sbValues.append(aid).append(", ");
                row.put(idName, row.get(idName));
                break;
            case ID_FOREIGNER:
                sbCols.append(idColName).append(", ");
                aid = this.normalizeValue(dialect, pIdValue, idType);
                sbValues.append(aid).append(", ");
                // 外键值放入属性id中
                row.put(idName, pIdValue);
                break;
        }
        // 从外键属性维护方式的处理
        if (md.containsKey("inverses")) {
            HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
            HashMap<String, Pair> inversesid = (HashMap<String, Pair>) md.get("inverseid");

            for (String inverse : inverses.keySet()) {
                if (row.isNull(inverse)) {
                    continue;
                }
                Object arow = row.get(inverse);
                // 从外键属性对应的外键列
                String fkCol = ((AbstractEntityPersister) sessionFactory.getClassMetadata((String) md.get("entityName"))).getPropertyColumnNames(inverse)[0];
                if (arow instanceof JSONObject) {
                    sbCols.append(fkCol).append(", ");
                    JSONObject json = (JSONObject) arow;
                    Pair pair = inversesid.get(inverse);
                    arow = json.get(pair.col);
                    sbValues.append(this.normalizeValue(dialect, arow, pair.type)).append(", ");
                } else {
                    Pair pair = inversesid.get(inverse);
                    sbCols.append(fkCol).append(", ");
                    sbValues.append(this.normalizeValue(dialect, arow, pair.type)).append(", ");
                }
            }
        }
        // 清空多余符号
        sbCols.delete(sbCols.length() - 2, sbCols.length());
        sbCols.insert(0, "insert into " + md.get("tableName") + " (");
        sbValues.delete(sbValues.length() - 2, sbValues.length());
        sbCols.append(") values (");
        sbCols.append(sbValues);
        sbCols.append(")");
        // isNoLog only suppresses the log line; the statement runs the same way.
        if (!isNoLog) {
            log.info("生成的插入sql；" + sbCols);
        }
        int affectedRows;
        // For database-generated keys, the INSERT goes through JDBC so the key can be read back;
        // pair.col holds the row count and pair.type the key, and both are strings.
        if (idStrategy.equals(ID_AUTO)) {
            Pair pair = this.rawJdbcUpdate(sbCols.toString());
            row.put(idName, pair.type);
            affectedRows = Integer.parseInt(pair.col);
        } else {
            affectedRows = this.SQLUpdate(sbCols.toString());
        }
        // 子类（父表）实体插入数据
        if (md.containsKey("subclasses")) {
            Map<String, Pair> subclasses = (LinkedHashMap<String, Pair>) md.get("subclasses");
            for (String sentity : subclasses.keySet()) {
                Pair p = subclasses.get(sentity);
                if (row.isNull(p.col)) {
                    break;
                }
                String dv = row.getString(p.col);
                if (("," + p.type + ",").contains("," + dv + ",")) {
                    StringBuilder fields = new StringBuilder();
                    StringBuilder vals = new StringBuilder();
                    HashMap<String, Object> smd = metaMap.get(sentity);
                    String keyCol = (String) smd.get("idColName");
                    fields.append(keyCol).append(", ");
                    vals.append(this.normalizeValue(dialect, row.get(idName), idType)).append(", ");
                    // 从当前行中检出子类实体字段的值
                    HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd.get("columns");
                    for (String attr : attrs.keySet()) {
                        if (row.has(attr)) {
                            p = attrs.get(attr);
                            // 排除子类实体引用父类实体情况下的父类实体的外键字段
                            if (!p.col.equals(foreignkey)) {
                                fields.append(p.col).append(", ");
                                vals.append(this.normalizeValue(dialect, row.isNull(attr) ? null : row.get(attr), p.type)).append(", ");
                            }
                        }
                    }

                    // 处理子类实体中的对外化
                    if (smd.containsKey("inverseid")) {
                        HashMap<String, Pair> lookup = (HashMap<String, Pair>) smd.get("inverseid");
                        for (String property : lookup.keySet()) {
                            if (row.has(property) && !row.isNull(property)) {
                                Object obj = row.get(property);
                                Pair pair = lookup.get(property);
                                // 从外键属性对应的外键列
                                String fkCol = ((AbstractEntityPersister) sessionFactory.getClassMetadata(sentity)).getPropertyColumnNames(property)[0];
                                if (obj instanceof JSONObject) {
                                    JSONObject record = (JSONObject) obj;
                                    if (record.has(pair.col) && !record.isNull(pair.col)) {
                                        fields.append(fkCol).append(", ");
                                        vals.append(this.normalizeValue(dialect, record.get(pair.col), pair.type)).append(", ");
                                    }
                                }else{
                                    fields.append(fkCol).append(", ");
                                    vals.append(this.normalizeValue(dialect, row.get(property), pair.type)).append(", ");
                                }
                            }

                        }
                    }
                    //级联新建主表传过去的主键外键，注意携带映射关系
                    HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
                    if (associations != null) {
                        for (String ass : associations.keySet()) {
                            Pair pair = associations.get(ass);
                            foreignkey = pair.col;
                            //主键可能是数据库生成的外键设置的，所以在这不考虑，注意键值与名称对应
                            if (attrs.containsKey(foreignkey) && pIdValue != null && fields.indexOf(foreignkey + ", ") == -1) {
                                fields.append(foreignkey).append(", ");
                                vals.append(this.normalizeValue(dialect, pIdValue, pair.type)).append(", ");
                            }
                        }
                    }
                    fields.delete(fields.length() - 2, fields.length());
                    vals.delete(vals.length() - 2, vals.length());
                    fields.insert(0, "insert into " + smd.get("tableName") + " (");
                    fields.append(") values (");
                    fields.append(vals);
                    fields.append(")");
                    log.info("生成的子插入sql: " + fields);
                    // 向子类（父表）实体插入数据
                    this.SQLUpdate(fields.toString());
                    // 处理子类实体中的一对一关系的情况
                    HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
                    HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
                    Iterator<String> itrLink = row.keys();
                    while (itrLink.hasNext()) {
                        String attr = itrLink.next();
                        if (pLinks.containsKey(attr) || !links.containsKey(attr) || !row.has(attr)) {
                            continue;
                        }
                        Pair pair = links.get(attr);
                        // pair 里面有两个 String 数据，col存的是实体名，type存的是外键列名
                        HashMap<String, Object> cmd = metaMap.get(pair.col);
                        String cEntityName = (String) smd.get("entityName");
                        if (row.isNull(attr)) {
                            // 一对一的对方实体，删除对方的对应记录
                            if (pair.col.equals(attr)) {
                                this.deleteOneToOne(dialect, (String) cmd.get("tableName"), (String) cmd.get("idColName"), row.get(idName), idType);
                            }
                            continue;
                        }
                        // 特殊情况：一对一、一对多进行级联保存
                        Object obj = row.get(attr);
                        // 一对多或多对多的对方实体
                        if (obj instanceof JSONArray) {
                            JSONArray rows = row.getJSONArray(attr);
                            for (int i = 0; i < rows.length(); i++) {
                                this.partialSave(rows.getJSONObject(i), cmd, row.get(idName), cEntityName, dialect);
                            }
                        } else { // 一对一对方实体
                            this.partialSave((JSONObject) obj, cmd, row.get(idName), cEntityName, dialect);
                        }
                    }
                    // Only the first matching subclass receives an insert.
                    break;
                }
            }
        }
        // 读取可维护的从外键属性列表，继续递归维护
        handleInverses(row, md, dialect);
        return affectedRows;
    }

    /**
     * 获取子类的表名
     *
     * @param tableName 父类实体名
     * @return 子类实体名列表
     */
    public List<String> getChildName(String tableName) {
        // Looks the argument up as an entity name in metaMap and returns its subclass entity names
        // in subclass.xml order; the list is empty when the entity is unknown or has no
        // subclasses.
        List<String> childTable = new ArrayList<>();
        if (metaMap.containsKey(tableName)) {
            HashMap<String, Object> map = metaMap.get(tableName);
            Map<String, Object> childmap = (LinkedHashMap<String, Object>) map.get("subclasses");
            if (childmap != null) {
                Set<String> keys = childmap.keySet();
                childTable.addAll(keys);
            }

        }
        return childTable;
    }

    /**
     * 判断当前实体是否是级联新建的主表的子类
     *
     * @param entity        当前实体
     * @param pEntityName   级联新建的主表
     * @return              true为是，false非
     */
    private boolean hasParent(String entity, String pEntityName) {
        // Walks up entityLiftMap from entity. For example, with C lifting to B and B to A,
        // hasParent("C", "A") checks B, then A, and returns true. The walk ends only at an entity
        // with no parent entry, so the lift chain must be acyclic.
        if (!entityLiftMap.containsKey(entity)) {
            return false;
        } else {
            while (entityLiftMap.containsKey(entity)) {
                String pEntity = entityLiftMap.get(entity);
                if (pEntity.equals(pEntityName)) {
                    return true;
                } else {
                    entity = pEntity;
                }
            }
        }
        return false;
    }

    /**
     * 使用 JDBC 获得的Connection 来进行 sql 更新，并取回生成的主键。
     *
     * @param sql 插入sql
     * @return col 为影响行数，type 为生成的主键
     * @throws Exception 取不到生成的主键时抛错
     */
    private Pair rawJdbcUpdate(String sql) throws Exception {
        // Runs the statement on the session's JDBC connection and returns the row count and
        // generated key as strings. Zero rows returns early with an empty key, which partialSave
        // then reports as 505. The key is read with getLong, so it must be numeric.
        Pair pair=new Pair("","");
        Session session=sessionPool.getSession();
        Connection con = ((SessionImpl) session).connection();
        PreparedStatement statement = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        int affectedRows=statement.executeUpdate();
        pair.col=affectedRows+"";
        if (affectedRows==0){
            return pair;
        }
        ResultSet rs=statement.getGeneratedKeys();
        if (rs.next()) {
            pair.type = rs.getLong(1)+"";
            rs.close();
            statement.close();
        } else {
            throw new Exception("得到插入记录id失败。");
        }
        return pair;
    }

    /**
     * Runs native SQL in the pooled session and returns the affected row count.
     */
    private int SQLUpdate(String sql) {
        SQLQuery query = sessionPool.getSession().createSQLQuery(sql);
        return query.executeUpdate();
    }

    /**
     * Returns the first column of the first result row as text; an empty result makes get(0)
     * throw.
     */
    private String query(String sql) {
        SQLQuery query = sessionPool.getSession().createSQLQuery(sql);
        return query.list().get(0) + "";
    }

    private String getLastSeqId(String seq) {
        // Uses Oracle-style nextval from dual, so the returned text is the next value of the
        // sequence.
        return query("select " + seq + ".nextval newid from dual");
    }

    /**
     * A TIME version becomes the current timestamp: Oracle's current_timestamp, or the server
     * clock formatted for other dialects. Other versions are numeric: absent gives 1, otherwise
     * the old value plus one, so 3 gives "4". A value that is not an integer throws
     * NumberFormatException.
     */
    private String normalizeVer(String dialect, Object verValue, String verType) {
        if (verType.equals(COL_TIME)) {
            if (dialect.equals(DIALECT_ORACLE)) {
                return "current_timestamp";
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return "'" + sdf.format(new Date()) + "'";
            }
        }
        if (verValue == null) {
            return "1";
        }
        return Integer.parseInt(verValue + "") + 1 + "";
    }

    // 转义SQL字符串字面量中的单引号
    private String escapeQuote(Object value) {
        // Doubles each single quote so the value fits inside a quoted SQL literal; for example
        // it's becomes it''s.
        return value.toString().replace("'", "''");
    }

    // 校验并返回数值字面量
    private String numberLiteral(Object value) {
        // The text is checked with BigDecimal but returned trimmed as written; for example " 12.50
        // " becomes 12.50. Text that is not a number fails as a 504 WebException.
        String text = value.toString().trim();
        try {
            new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new WebException(504, "传递数据类型出错");
        }
        return text;
    }

    /**
     * 数据归一化处理
     *
     * @param value   值
     * @param valType 值类型
     * @return 正规化后的SQL值
     */
    private String normalizeValue(String dialect, Object value, String valType) {
        // Java null becomes SQL null for every type. A NUMBER given as an empty string also
        // becomes null.
        if (value == null) {
            return "null";
        }
        switch (valType) {
            case COL_STRING:
                return "'" + escapeQuote(value) + "'";
            case COL_NUMBER:
                if ("".equals(value)) {
                    return "null";
                } else {
                    return numberLiteral(value);
                }
            case COL_BOOLEAN:
                // On Oracle, booleans are stored as 'Y' or 'N'. On other dialects, Byte and
                // Integer values pass through as numbers and a Boolean becomes 1 or 0.
                if (dialect.equals(DIALECT_ORACLE)) {
                    return "'" + (((Boolean) value) ? "Y" : "N") + "'";
                }
                if (value instanceof Byte) {
                    return value.toString();
                }
                if (value instanceof Integer){
                    return value.toString();
                }
                return ((Boolean) value) ? "1" : "0";
            case COL_DATE:
                if (dialect.equals(DIALECT_ORACLE)) {
                    // On Oracle, only the first ten characters, the YYYY-MM-DD part, are
                    // converted, so any time suffix is dropped.
                    return "TO_DATE(SUBSTR('" + escapeQuote(value) + "', 1, 10), 'YYYY-MM-DD')";
                } else {
                    return "'" + escapeQuote(value) + "'";
                }
            case COL_TIME:
                if (dialect.equals(DIALECT_ORACLE)) {
                    // On Oracle, the value must match YYYY-MM-DD HH24:MI:SS. Other dialects get a
                    // plain quoted string.
                    return "TO_TIMESTAMP('" + escapeQuote(value) + "', 'YYYY-MM-DD HH24:MI:SS')";
                } else {
                    return "'" + escapeQuote(value) + "'";
                }
            case COL_CLOB:
                if (dialect.equals(DIALECT_ORACLE)) {
                    StringBuilder sql = new StringBuilder();
                    // On Oracle, long text is split into 1000-character pieces, each wrapped in
                    // TO_CLOB and joined with ||, and the trailing || is removed. For example,
                    // 2500 characters give three pieces of 1000, 1000 and 500.
                    String[] parts = StrUtil.split(value.toString(), 1000);
                    for (String part : parts) {
                        sql.append("TO_CLOB('").append(escapeQuote(part)).append("')||");
                    }
                    int length = sql.length();
                    sql.delete(length - 2, length);
                    return sql.toString();
                } else {
                    return "'" + escapeQuote(value) + "'";
                }
            default:
                // Reached for NOT_SUPPORTED or any unknown type tag.
                throw new WebException(504, "传递数据类型出错");
        }
    }

    /**
     * 加载实体元数据信息
     */
    public void loadMetaData() {
        // 获取所有映射OBJ
        Map<String, ClassMetadata> map = sessionFactory.getAllClassMetadata();
        // 读出所有实体名，加载元数据
        for (String entityName : map.keySet()) {
            // Each entity is built separately, so one failure is printed and the rest still load.
            try {
                getMetaData(entityName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 读XML，建立子类信息
        SAXReader reader = new SAXReader();
        // Subclass definitions come from the root subclass.xml and then from each module's own
        // file. A module without the file is only logged.
        IOTools.getStream("subclass.xml", stream -> loadSubclass(reader, stream));
        Map<String, Map<String, String>> maps = ModuleMapper.getSubClassMap();
        for (String moduleName : maps.keySet()) {
            if (!"".equals(moduleName)) {
                moduleName = moduleName + "/";
            }
            String finalModuleName = moduleName;
            IOTools.getStream("/" + moduleName + "subclass.xml", stream -> loadSubclass(reader, stream), notFindPath -> {
                log.info(finalModuleName + "模块下无subclass.xml文件");
            });
        }
        // 创建实体元数据信息中的从外键属性信息
        for (String entityName : map.keySet()) {
            try {
                HashMap<String, Object> hash = metaMap.get(entityName);
                if (hash != null) {
                    ClassMetadata cmd = sessionFactory.getClassMetadata(entityName);
                    // Fresh maps are stored on each run, replacing inverse entries from an earlier
                    // load.
                    HashMap<String, String> inverses = new HashMap<String, String>(16);
                    hash.put("inverses", inverses);
                    HashMap<String, Pair> inverseMap = new HashMap<String, Pair>(16);
                    hash.put("inverseid", inverseMap);
                    for (String property : cmd.getPropertyNames()) {
                        Type type = cmd.getPropertyType(property);
                        if (!(type instanceof ManyToOneType)) {
                            continue;
                        }
                        //仅将多对一的连接作为从外键属性加入
                        ManyToOneType mto = (ManyToOneType) type;
                        String linkedEntity = mto.getAssociatedEntityName();
                        // Each entry records the referenced entity and Pair(referenced key column,
                        // referenced id type); doInsert uses them to write FK values.
                        String colName = mto.getAssociatedJoinable((SessionFactoryImplementor) sessionFactory).getKeyColumnNames()[0];
                        inverses.put(property, linkedEntity);
                        inverseMap.put(property, new Pair(colName, (String) metaMap.get(linkedEntity).get("idType")));
                    }
                } else {
                    log.warn("未处理【" + entityName + "】的反向多对一关系，可能含有不支持的映射结构");
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析并加载子类信息
     *
     * @param reader XML解析器
     * @param input  输入流
     */
    private void loadSubclass(SAXReader reader, InputStream input) {
        // Each entity element must have the name, parentEntity, discriminator and discProperty
        // attributes; otherwise attribute returns null and getValue throws. Entries whose parent
        // has no cached metadata are ignored. Only parse errors are wrapped in RuntimeException.
        Document document;
        try {
            document = reader.read(input);
            Element root = document.getRootElement();
            Iterator it = root.elementIterator("entity");
            while (it.hasNext()) {
                Element elm = (Element) it.next();
                String entityName = elm.attribute("name").getValue();
                String parentEntity = elm.attribute("parentEntity").getValue();
                String discriminator = elm.attribute("discriminator").getValue();
                String discProperty = elm.attribute("discProperty").getValue();
                if (metaMap.containsKey(parentEntity)) {
                    HashMap<String, Object> em = metaMap.get(parentEntity);
                    LinkedHashMap<String, Pair> subclasses;
                    if (em.containsKey("subclasses")) {
                        subclasses = (LinkedHashMap<String, Pair>) em.get("subclasses");
                    } else {
                        subclasses = new LinkedHashMap<String, Pair>();
                        em.put("subclasses", subclasses);
                    }
                    // The discriminator text may list several comma-separated values, which
                    // doInsert and doUpdate match item by item.
                    subclasses.put(entityName, new Pair(discProperty, discriminator));
                    entityLiftMap.put(entityName, parentEntity);
                }
            }
        } catch (DocumentException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 初始化参数
     * @throws Exception 异常
     */
    public void initParam()throws Exception{
        // The root param.json is applied first, then each module's file under its module name.
        innerInitParam("");
        Map<String,Map<String,String>> map=ModuleMapper.getMap();
        for (String key:map.keySet()){
            innerInitParam(key);
        }
    }

    /**
     * 按模块的 param.json 初始化尚不存在的参数和单值
     *
     * @param module 模块名，空串表示根目录
     */
    private void innerInitParam(String module)throws Exception{
        // Reads param.json and compares it with existing t_parameter and t_singlevalue rows
        // fetched through pathServer. An array value becomes a t_parameter row with one
        // f_paramvalues child per element; any other value becomes a t_singlevalue row. Names
        // already present are skipped, so running it again does not duplicate rows. For example,
        // {"colors":["red","blue"],"limit":5} yields one parameter with two values and one single
        // value "5".
        if (!"".equals(module)) {
            module = module + "/";
        }
        if (!IOTools.hasResource("/" + module + "param.json")) {
            log.debug("无param.json文件，不对参数进行初始化");
            return;
        }
        String strConfig = ResourceHelper.getString(module + "param.json");
        String getParam="t_parameter.(**)";
        JSONArray params= pathServer.query(getParam);
        String getSingle="t_singlevalue.(*)";
        JSONArray singles= pathServer.query(getSingle);
        JSONObject json = new JSONObject(strConfig);
        for (String key : json.keySet()) {
            Object object=json.get(key);
            JSONObject param=new JSONObject();
            if (object instanceof JSONArray){
                if (contains(params,"name",key)){
                    continue;
                }
                JSONArray array=new JSONArray(object.toString());
                param.put("name",key);
                JSONArray paramValues=new JSONArray();
                param.put("f_paramvalues",paramValues);
                for (Object obj:array){
                    // Array elements must be strings, or the cast throws ClassCastException.
                    String value = (String) obj;
                    JSONObject paramValue=new JSONObject();
                    paramValue.put("name",value);
                    paramValues.put(paramValue);
                }
                // The child rows are written through partialSave's cascade, which needs a
                // "f_paramvalues" link in t_parameter's metadata.
                this.partialSave("t_parameter",param);
                continue;
            }
            if (contains(singles,"name",key)){
                continue;
            }
            System.out.println("单值："+object.toString());
            param.put("name",key);
            param.put("value",object.toString());
            this.partialSave("t_singlevalue",param);
        }
    }

    /**
     * Every element must be a JSONObject with the key present, or the cast or get throws. equals
     * compares with a String, so a numeric name never matches.
     */
    private boolean contains(JSONArray array,String key,String value){
        for (Object obj:array){
            JSONObject json=(JSONObject)obj;
            if (json.get(key).equals(value)){
                return true;
            }
        }
        return false;
    }

    /**
     * Only method "save" is handled, and it returns the parsed partialSave result such as
     * {"id":"42"}. Other methods get an empty object. Checked exceptions are wrapped in
     * RuntimeException, and runtime exceptions propagate unchanged.
     */
    public JSONObject action(JSONObject params){
        log.debug("action:"+params);
        String method=params.getString("method");
        if ("save".equals(method)){
            String entity=params.getString("entity");
            JSONObject json=params.getJSONObject("data");
            try {
                String result=this.partialSave(entity, json);
                return  new JSONObject(result);
            }catch (RuntimeException e){
                throw e;
            }
            catch(Exception e){
                throw  new RuntimeException(e);
            }
        }
        return new JSONObject();
    }
}
