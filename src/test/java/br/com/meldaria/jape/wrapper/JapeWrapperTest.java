/*
 * Runs a whole life cycle on Cliente and Pedido through JapeWrapper against live services:
 * creating both in one transaction, reading back by criteria and through each reference, updating
 * by VO and by key, deleting, and checking that a missing row gives null, false and an empty
 * collection. The nanoTime name makes the criteria match only this run's row.
 */
package br.com.meldaria.jape.wrapper;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import host.JBossHost;

public class JapeWrapperTest {

	/** CRUD and both references of the sample; a missing row gives null, false and an empty collection. */
	@Test
	public void crudAndReferencesThroughJapeWrapper() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle h = JapeSession.open();
		JapeWrapper c = JapeFactory.dao("Cliente"), p = JapeFactory.dao("Pedido");
		String name = "W" + System.nanoTime();
		try {
			// A one-slot array carries the generated key out of the lambda, which can only capture
			// effectively final locals.
			BigDecimal[] k = new BigDecimal[1];
			h.execWithTX(() -> {
				k[0] = c.create().set("NOME", name).save().asBigDecimal("CODCLI");
				p.create().set("CODCLI", k[0]).set("DTPED", new Timestamp(0)).save();
			});
			DynamicVO vo = c.findOne("this.NOME = ?", name);
			assertEquals(k[0], vo.asBigDecimal("CODCLI"));
			assertEquals(name, p.findOne("this.CODCLI = ?", k[0]).asDymamicVO("Cliente").asString("NOME"));
			assertEquals(1, vo.asCollection("Pedidos").size());
			h.execWithTX(() -> {
				c.prepareToUpdate(vo).set("EMAIL", "a").update();
				c.prepareToUpdateByPK(k[0]).set("DTCAD", new Timestamp(0)).update();
			});
			assertEquals("a", c.findByPK(k[0]).asString("EMAIL"));
			assertNotNull(c.findByPK(k[0]).asTimestamp("DTCAD"));
			h.execWithTX(() -> {
				// Pedido goes first and exactly one row is expected; the second delete of the same
				// key must return false.
				assertEquals(1, p.deleteByCriteria("this.CODCLI = ?", k[0]));
				assertTrue(c.delete(k[0]));
				assertFalse(c.delete(k[0]));
			});
			assertNull(c.findByPK(k[0]));
			assertNull(c.findOne("this.NOME = ?", name));
			assertTrue(c.find("this.NOME = ?", name).isEmpty());
		} finally {
			JapeSession.close(h);
		}
	}
}
