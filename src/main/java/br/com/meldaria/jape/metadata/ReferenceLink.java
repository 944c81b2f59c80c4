/*
 * Pairs a local field with a target field, and also exposes a literal local value and a mandatory
 * flag.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public interface ReferenceLink extends Serializable{
	public String getLocalField();
	public String getTargetField();
	public Object getLiteralLocalValue();
	public boolean isMandatory();
}
