/*
 * Collects the criteria for a reference lookup: property names mapped to required values, plus an
 * optional extra criteria string and a sort order, labelled with the name of the invoking
 * reference.
 */
package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class ReferenceFinder implements Serializable
{
	private Map criterias;
	private String extraCriteria;
	private String invokerName;
	private String orderBy;
	
	public ReferenceFinder(String invokerName)
	{
		// A TreeMap keeps the criteria sorted by property name; adding the same name again
		// replaces its value.
		criterias = new TreeMap();
		this.invokerName = invokerName;
	}

	public void addFindCriteria(String propertyName, Object value)
	{
		criterias.put(propertyName, value);
	}

	public Map getCriterias()
	{
		return criterias;
	}
	
	public String getExtraCriteria()
	{
		return extraCriteria;
	}

	public String getInvokerName()
	{
		return invokerName;
	}

	public String getOrderBy()
	{
		return orderBy;
	}
	
	public void setExtraCriteria(String extraCriteria)
	{
		this.extraCriteria = extraCriteria;
	}
	
	public void setOrderBy(String orderBy)
	{
		this.orderBy = orderBy;
	}
}
