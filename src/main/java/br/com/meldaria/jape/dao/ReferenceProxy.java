package br.com.meldaria.jape.dao;

import java.io.Serializable;

/**
 * Interface que representa as operações sobre referências.
 *
 */
public interface ReferenceProxy extends Serializable {

	/**
	 * @param load
	 *            <CODE>true</CODE> caso as referências devam ser obtidas oportunamente.
	 * 
	 * @return <CODE>Objeto VO</CODE> ou <CODE>Collection de
	 *         Objetos VO</CODE> que corresponde as referências.
	 */
	Object getReference(boolean load);

	/**
	 * Recupera o <CODE>RelationshipManager</CODE> associado a este
	 * <CODE>ReferenceProxy</CODE>.
	 */
	RelationshipManager getRelationshipManager();
}
