/*
 * Pairs a data-frame index with a ReferenceLink and exposes the link's local, target and literal
 * values; elsewhere a negative index means the literal local value is used instead of a data-frame
 * entry.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.ReferenceLink;

public class ReferenceLinkDescriptor
{
	private int dataFrameIndex;
	private ReferenceLink refLink;
	
	public ReferenceLinkDescriptor(int dataFrameIndex, ReferenceLink refLink)
	{
		this.dataFrameIndex = dataFrameIndex;
		this.refLink = refLink;
	}
	
	public int getDataFrameIndex()
	{
		return dataFrameIndex;
	}
	
	public Object getLiteralLocalFieldValue()
	{
		return refLink.getLiteralLocalValue();
	}
	
	public String getLocalField()
	{
		return refLink.getLocalField();
	}
	
	public String getTargetField()
	{
		return refLink.getTargetField();
	}
}
