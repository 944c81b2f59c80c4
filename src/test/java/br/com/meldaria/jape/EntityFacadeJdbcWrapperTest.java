/*
 * Saves one client in a committed transaction, then reads its name back through three
 * JdbcWrappers: the facade's default one, the one for the Cliente entity and one built from the
 * JapeDS data source. Each wrapper is also opened to check its dialect.
 */
package br.com.meldaria.jape;

import static org.junit.Assert.*;

import org.junit.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

public class EntityFacadeJdbcWrapperTest {

	@Test
	public void everyJdbcWrapperReadsTheSavedRow() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			final String nome = "jw" + System.nanoTime();
			final DynamicVO[] saved = new DynamicVO[1];
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					saved[0] = JapeFactory.dao("Cliente").create().set("NOME", nome).save();
				}
			});
			// Value for the :K named parameter in the filter.
			Object[] key = { saved[0].asBigDecimal("CODCLI") };
			EntityFacade facade = new EntityFacade("xml.entity.metadata");
			JdbcWrapper[] wrappers = { facade.getJdbcWrapper(), facade.getJdbcWrapper("Cliente"),
					EntityFacade.getJdbcWrapperFromOtherDataSource("JapeDS") };
			for (JdbcWrapper jdbc : wrappers) {
				assertEquals(nome, NativeSql.getColumnValue("NOME", "CLIENTE", "CODCLI = :K", key, jdbc));
				jdbc.openSession();
				assertEquals(0, jdbc.getDialect());
				jdbc.closeSession();
			}
			// The wrapper for the entity carries a row limit of 500.
			assertEquals(500, wrappers[1].getMaxRows());
		} finally {
			JapeSession.close(hnd);
		}
	}
}
