package br.com.meldaria.jape.wrapper;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import org.junit.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import host.JBossHost;

public class JapeWrapperTest {

	@Test
	public void crudThroughJapeWrapper() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			String name = "W" + System.nanoTime();
			DynamicVO[] cli = new DynamicVO[1];
			h.execWithTX(() -> {
				cli[0] = JapeFactory.dao("Cliente").create().set("NOME", name).save();
				JapeFactory.dao("Pedido").create().set("CODCLI", cli[0].asBigDecimal("CODCLI"))
						.set("DTPED", new Timestamp(System.currentTimeMillis())).save();
			});
			BigDecimal cod = cli[0].asBigDecimal("CODCLI");
			assertNotNull(cod);
			assertEquals(name, JapeFactory.dao("Cliente").findByPK(cod).asString("NOME"));
			assertEquals(cod, JapeFactory.dao("Cliente").findOne("this.NOME = ?", name).asBigDecimal("CODCLI"));
			Collection<DynamicVO> peds = JapeFactory.dao("Pedido").find("Cliente->NOME = ?", name);
			assertEquals(1, peds.size());
			assertEquals(name, peds.iterator().next().asDymamicVO("Cliente").asString("NOME"));
			assertEquals(1, JapeFactory.dao("Cliente").findByPK(cod).asCollection("Pedidos").size());
			h.execWithTX(() -> JapeFactory.dao("Cliente").prepareToUpdate(cli[0]).set("EMAIL", "a@b").update());
			assertEquals("a@b", JapeFactory.dao("Cliente").findByPK(cod).asString("EMAIL"));
			h.execWithTX(() -> {
				assertEquals(1, JapeFactory.dao("Pedido").deleteByCriteria("this.CODCLI = ?", cod));
				assertTrue(JapeFactory.dao("Cliente").delete(cod));
				assertFalse(JapeFactory.dao("Cliente").delete(cod));
			});
			assertNull(JapeFactory.dao("Cliente").findByPK(cod));
			assertTrue(JapeFactory.dao("Cliente").find("this.NOME = ?", name).isEmpty());
		} finally {
			JapeSession.close(h);
		}
	}
}
