/*
 * Exposes the name of a value object and its Java class name.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public interface ValueObjectMetaData extends Serializable{

	public String getName();
	public String getClassName();

}
