/*
 * Exposes one column pairing in an object link: a local field and a target column.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public interface LinkMember extends Serializable{
	public String getLocalField();
	public String getTargetColumn();
}
