/*
 * Holds named key values for a reference in a HashMap; adding a name twice keeps the last value.
 */
package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReferenceKey implements Serializable
{
	private Map values;
	
	public ReferenceKey()
	{
		this.values = new HashMap();
	}
	
	public void addKeyValue(String name, Object value)
	{
		values.put(name, value);
	}
	
	public Map getValues()
	{
		return values;
	}
}
