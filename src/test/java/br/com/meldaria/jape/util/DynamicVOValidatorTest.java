/*
 * Checks that DynamicVOValidator.checkNotNull accepts a VO with every listed property set, and
 * that when some are missing it reports the first one in list order: DTCAD, not CODCLI.
 */
package br.com.meldaria.jape.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVOPojo;

public class DynamicVOValidatorTest {

	@Test
	public void firstMissingRequiredPropertyIsReported() throws Exception {
		DynamicVOPojo vo = new DynamicVOPojo();
		vo.setProperty("NOME", "Ana");
		vo.setProperty("EMAIL", "ana@x");
		DynamicVOValidator.checkNotNull(vo, new String[] { "NOME", "EMAIL" });
		try {
			DynamicVOValidator.checkNotNull(vo, new String[] { "NOME", "DTCAD", "CODCLI" });
			fail();
		} catch (PersistenceException e) {
			assertEquals("Propriedade requerida: 'DTCAD'.", e.getMessage());
		}
	}
}
