/*
 * Writes two Cliente rows and one Pedido for the second client, queries them with each criteria
 * form the compiler accepts, then deletes them, all in one Jape session. Names carry a nanoTime
 * suffix, so the LIKE and equality filters match only this run's rows.
 */
package br.com.meldaria.jape.sql;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.wrapper.*;
import host.JBossHost;

public class CriteriaCompilerTest {

	/** this.FIELD, ?, LIKE '?%', inCollection[], ctx[NAME], bsh[ ]bsh, Ref->FIELD and dd/MM/yyyy. */
	@Test
	public void everyCriteriaFormSelectsTheRowsWritten() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle h = JapeSession.open();
		JapeWrapper c = JapeFactory.dao("Cliente"), p = JapeFactory.dao("Pedido");
		String name = "C" + System.nanoTime();
		BigDecimal[] k = new BigDecimal[2];
		try {
			h.execWithTX(() -> {
				for (int i = 0; i < 2; i++)
					k[i] = c.create().set("NOME", name + i).save().asBigDecimal("CODCLI");
				p.create().set("CODCLI", k[1]).set("DTPED", Timestamp.valueOf("2021-05-01 10:00:00")).save();
			});
			// inCollection[] takes the list of both keys and '?%' builds a prefix pattern from
			// name, so both rows match.
			assertEquals(2, c.find("this.CODCLI inCollection[] AND this.NOME LIKE '?%'", Arrays.asList(k), name).size());
			JapeSessionContext.putProperty("NOMECLI", name + "1");
			assertEquals(k[1], c.findOne("this.NOME = ctx[NOMECLI]").asBigDecimal("CODCLI"));
			assertEquals(k[1], c.findOne("this.NOME = bsh[ ctx_NOMECLI ]bsh").asBigDecimal("CODCLI"));
			// A context name containing a dot works in ctx[] as well.
			JapeSessionContext.putProperty("CLI.NOME", name + "0");
			assertEquals(k[0], c.findOne("this.NOME = ctx[CLI.NOME]").asBigDecimal("CODCLI"));
			// The order date 01/05/2021 is after 30/04/2021 but not after 02/05/2021;
			// Cliente->NOME filters on the name of the Pedido's client.
			assertEquals(1, p.find("Cliente->NOME = ? AND this.DTPED > 30/04/2021", name + "1").size());
			assertTrue(p.find("Cliente->NOME = ? AND this.DTPED > 02/05/2021", name + "1").isEmpty());
			h.execWithTX(() -> {
				p.deleteByCriteria("this.CODCLI = ?", k[1]);
				assertEquals(2, c.deleteByCriteria("this.NOME LIKE '?%'", name));
			});
		} finally {
			// Clears the ctx values put above so they do not reach later code on this thread.
			JapeSessionContext.clear();
			JapeSession.close(h);
		}
	}
}
