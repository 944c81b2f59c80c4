package br.com.meldaria.jape.sql;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import host.JBossHost;

public class CriteriaCompilerTest {

	@Test
	public void everyCriteriaFormSelectsTheRowsWritten() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle h = JapeSession.open();
		JapeWrapper cli = JapeFactory.dao("Cliente"), ped = JapeFactory.dao("Pedido");
		String name = "C" + System.nanoTime();
		BigDecimal[] k = new BigDecimal[2];
		try {
			h.execWithTX(() -> {
				for (int i = 0; i < 2; i++)
					k[i] = cli.create().set("NOME", name + i).save().asBigDecimal("CODCLI");
				ped.create().set("CODCLI", k[1]).set("DTPED", Timestamp.valueOf("2021-05-01 10:00:00")).save();
			});
			assertEquals(2, cli.find("this.NOME LIKE '%?%'", name).size());
			assertEquals(2, cli.find("this.CODCLI inCollection[] AND this.NOME LIKE '?%'", Arrays.asList(k), name).size());
			JapeSessionContext.putProperty("NOMECLI", name + "1");
			assertEquals(k[1], cli.findOne("this.NOME = ctx[NOMECLI]").asBigDecimal("CODCLI"));
			assertEquals(k[1], cli.findOne("this.NOME = bsh[ ctx_NOMECLI ]bsh").asBigDecimal("CODCLI"));
			DynamicVO p = ped.findOne("Cliente->NOME = ? AND this.DTPED > 30/04/2021", name + "1");
			assertEquals(k[1], p.asBigDecimal("CODCLI"));
			assertNull(ped.findOne("Cliente->NOME = ? AND this.DTPED > 02/05/2021", name + "1"));
			h.execWithTX(() -> {
				assertEquals(1, ped.deleteByCriteria("this.CODCLI = ?", k[1]));
				assertEquals(2, cli.deleteByCriteria("this.NOME LIKE '?%'", name));
			});
		} finally {
			JapeSessionContext.clear();
			JapeSession.close(h);
		}
	}
}
