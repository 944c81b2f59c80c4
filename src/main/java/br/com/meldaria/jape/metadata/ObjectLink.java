/*
 * Describes a typed join to a named target object, built from LinkMember column pairs; INNER_JOIN
 * and LEFT_JOIN are the join type codes.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Collection;

public interface ObjectLink extends Serializable
{
	public static int INNER_JOIN = 0;
	public static int LEFT_JOIN  = 1;
	
	public int getType();
	public String getTargetObject();
	public Collection getMembers();
	public void addMember(LinkMember member);
}
