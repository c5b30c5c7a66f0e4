package com.telvalia.expression.paramprocessor;

import com.telvalia.expression.Param;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.LockMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Issues the next number for the counter named by the "name" param, stored as a "serial" entity
 * keyed by that name.
 */
public class SerialNumberProcessor implements ParamProcessor
{
	@Autowired
	private HibernateTemplate hibernateTemplate;
	@SuppressWarnings("unchecked")
	public synchronized String process(Param param)
	{
		Map params = param.getParams();
		String name = (String)params.get("name");
		String length = (String)params.get("length");
		Map serial = (Map)hibernateTemplate.get("serial", name, LockMode.UPGRADE);
		// A new counter hands out 1 first; the stored value is always the next one to issue.
		int value = 1;
		if(serial == null)
		{
			serial = new HashMap();
			serial.put("id", name);
		}
		else
		{
			value = Integer.parseInt(serial.get("value")+"");
		}
		// Stores value+1 before formatting, so each call advances the counter once; the method is
		// synchronized and the row is read with an update lock held to the end of the transaction,
		// so concurrent calls never read the same stored value.
		serial.put("value", value+1);
		hibernateTemplate.saveOrUpdate("serial", serial);
		String build = value + "";
		if(length != null && !length.equals(""))
		{
			int le = Integer.parseInt(length);
			int l = build.length();
			// Left-pads with zeros to "length", e.g. 7 with length 4 gives "0007"; longer numbers
			// are never cut.
			for(int i = 0 ; i < le-l ; i++)
			{
				build = "0"+build;
			}
			return build;
		}
		else
			return build;
	}
	
	
}
