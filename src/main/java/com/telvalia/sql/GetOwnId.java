/*
 * Hibernate identifier generator that builds ids from the entity's table name and a random UUID.
 * Hibernate calls configure with the mapping parameters, which stores the ENTITY_NAME value;
 * generate then uses it to find the entity's persister, so configure has to run first.
 */
package com.telvalia.sql;

import java.io.Serializable;
import java.util.Properties;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.Type;

public class GetOwnId  implements IdentifierGenerator,Configurable {
	private String entity;
	public GetOwnId(){
		System.out.println("进入自定义构造 ");
	}
	/**
	 * 使用ID生成策略创建ID ,此ID是持久化对象的标识属性。
	 */
	public Serializable generate(SessionImplementor session, Object object)
			throws HibernateException {
	SessionFactory factory=session.getFactory();
	AbstractEntityPersister classep =(AbstractEntityPersister) factory.getClassMetadata(entity);
	String entityName=classep.getTableName();
	// Example: table orders gives orders followed by a 36-character UUID with no separator.
	return  entityName+UUID.randomUUID();
	}

	/**
	 * 配置IdentifierGenerator设置配置，打印收到的参数并记下实体名
	 */
	public void configure(Type type, Properties params, Dialect dialect)
			throws MappingException {
		System.out.println(type);
		System.out.println(params);
		System.out.println(dialect);
		entity = params.getProperty(ENTITY_NAME);

}
}
