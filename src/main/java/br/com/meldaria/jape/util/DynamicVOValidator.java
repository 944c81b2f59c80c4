/*
 * Checks the named properties in array order and throws PersistenceException naming the first
 * whose value is null; an empty array passes.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;

public class DynamicVOValidator {
	public static void checkNotNull(DynamicVO vo, String [] properties) throws PersistenceException {
		for(int i=0;i<properties.length;i++){
			if(vo.getProperty(properties[i])==null){
				throw new PersistenceException("Propriedade requerida: '"+properties[i]+"'.");
			}
		}
	}
}
