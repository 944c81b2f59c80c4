package br.com.meldaria.jape.keygen;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import host.JBossHost;

public class SequenceKeyGenTest {

	/** Named by the key-generator of CliHook: MAX+1 of its own, or null when asked. */
	public static class KeyGen implements KeyGenerator {
		static int calls;
		static boolean giveNull;

		public Object generateKey(KeyGenerateEvent e) throws PersistenceException {
			calls++;
			try (ResultSet rs = e.getJdbcWrapper().getPreparedStatementForSearch("SELECT MAX(CODCLI) + 1 FROM CLIENTE").executeQuery()) {
				rs.next();
				return giveNull ? null : rs.getBigDecimal(1);
			} catch (Exception x) {
				throw new PersistenceException(x);
			}
		}
	}

	@Test
	public void keyGeneratorClassIsCalledAndANullKeyAbortsTheInsert() throws Exception {
		JBossHost.startServices();
		EntityFacade f = new EntityFacade("jape.test");
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			h.execWithTX(() -> {
				DynamicVO vo = (DynamicVO) f.getDefaultValueObjectInstance("CliHook");
				vo.setProperty("NOME", "K" + System.nanoTime());
				BigDecimal key = ((DynamicVO) f.createEntity("CliHook", (EntityVO) vo).getValueObject()).asBigDecimal("CODCLI");
				assertEquals(1, KeyGen.calls);
				f.removeEntity("CliHook", new Object[] { key });
				KeyGen.giveNull = true;
				vo.setProperty("CODCLI", null);
				try {
					f.createEntity("CliHook", (EntityVO) vo);
					fail();
				} catch (Exception e) {
					assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("não retornou um valor"));
				}
			});
		} finally {
			JapeSession.close(h);
		}
	}
}
