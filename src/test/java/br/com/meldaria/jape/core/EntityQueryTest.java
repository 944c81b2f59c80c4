/*
 * Runs EntityQuery and EntitySaver on a DAO taken from an EntityFacade. Three clients sharing a
 * unique prefix are created in one transaction, two of them are read back in descending name
 * order, and one is loaded for update and changed in a second transaction. The finally block
 * deletes every row with the prefix.
 */
package br.com.meldaria.jape.core;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

public class EntityQueryTest {

	@Test
	public void queryAndSaveWithoutContainerLocks() throws Exception {
		JBossHost.startServices();
		EntityDAO dao = new EntityFacade("xml.entity.metadata").getDAOInstance("Cliente");
		JapeSession.SessionHandle h = JapeSession.open();
		String name = "Q" + System.nanoTime();
		try {
			h.execWithTX(() -> {
				for (String s : new String[] { "a", "b", "c" }) {
					DynamicVO vo = (DynamicVO) dao.getDefaultValueObjectInstance();
					vo.setProperty("NOME", name + s);
					EntitySaver.build(dao).create(vo);
					assertNotNull(vo.asBigDecimal("CODCLI"));
				}
			});
			List<String> names = new ArrayList<>();
			// The LIKE pattern matches the three rows; descending order with maxResults 2 leaves
			// suffix c, then b.
			EntityQuery.build(dao).where("this.NOME LIKE ?").param(name + "%").orderBy("NOME DESC").maxResults(2)
					.iterateOnResult(vo -> names.add(vo.asString("NOME")));
			assertEquals(Arrays.asList(name + "c", name + "b"), names);
			h.execWithTX(() -> {
				// result expects the single row whose name ends in a.
				DynamicVO vo = EntityQuery.build(dao).where("this.NOME = ?").param(name + "a").forUpdate().result();
				vo.setProperty("EMAIL", "q");
				EntitySaver.build(dao).update(vo);
			});
			assertEquals("q", JapeFactory.dao("Cliente").findOne("this.NOME = ?", name + "a").asString("EMAIL"));
		} finally {
			h.execWithTX(() -> JapeFactory.dao("Cliente").deleteByCriteria("this.NOME LIKE ?", name + "%"));
			JapeSession.close(h);
		}
	}
}
