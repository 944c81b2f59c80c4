/*
 * Exercises EntityFacade against a running host: creating, finding, paging and removing Cliente
 * rows, a key generator class, entities registered at runtime and a grouped entity. Two facades
 * are used: f over "xml.entity.metadata" and t over "jape.test". JUnit builds a new instance for
 * each test, so each test gets its own session handle, closed in close(), and its own
 * nanoTime-based name that byName uses to find only that test's rows. Every write runs inside
 * h.execWithTX.
 */
package br.com.meldaria.jape;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.*;

import org.jdom.Element;
import org.junit.Test;

import br.com.meldaria.jape.core.HooksTest;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.*;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.*;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

public class EntityFacadeTest {

	/** Named by the key-generator of CliHook: MAX+1 of its own, or null when asked. */
	public static class KeyGen implements KeyGenerator {
		/**
		 * Counts every call across all tests and is never reset, so the key-generator test
		 * compares it with the value it saw before.
		 */
		static int calls;
		/**
		 * When set, the query still runs and counts, but null is returned as the key; the test
		 * that sets it restores it in a finally block.
		 */
		static boolean giveNull;

		public Object generateKey(KeyGenerateEvent e) throws PersistenceException {
			calls++;
			// The next key is MAX(CODCLI) + 1, read through the event's own JDBC wrapper; on an
			// empty table MAX is SQL NULL, so getBigDecimal yields null.
			try (ResultSet rs = e.getJdbcWrapper().getPreparedStatementForSearch("SELECT MAX(CODCLI) + 1 FROM CLIENTE").executeQuery()) {
				rs.next();
				return giveNull ? null : rs.getBigDecimal(1);
			} catch (Exception x) {
				// Any failure, including one from the query, leaves as the PersistenceException
				// that generateKey declares.
				throw new PersistenceException(x);
			}
		}
	}

	static {
		// Runs once when the class loads, so the services are up before any instance field opens a
		// session.
		JBossHost.startServices();
	}

	EntityFacade f = new EntityFacade("xml.entity.metadata"), t = new EntityFacade("jape.test");
	String name = "F" + System.nanoTime();
	JapeSession.SessionHandle h = JapeSession.open();

	BigDecimal create(EntityFacade fa, String entity, Object email) throws Exception {
		// Starting from the entity's default value object lets unset fields keep their defaults;
		// the key is read back from the value object of the created entity.
		DynamicVO vo = (DynamicVO) fa.getDefaultValueObjectInstance(entity);
		vo.setProperty("NOME", name);
		vo.setProperty("EMAIL", email);
		return ((DynamicVO) fa.createEntity(entity, (EntityVO) vo).getValueObject()).asBigDecimal("CODCLI");
	}

	FinderWrapper byName() {
		return new FinderWrapper("Cliente", "this.NOME = ?", new Object[] { name });
	}

	@org.junit.After
	public void close() {
		JapeSession.close(h);
	}

	@Test
	public void crudThroughEntityFacade() throws Exception {
		List<BigDecimal> k = new ArrayList<>();
		h.execWithTX(() -> {
			for (int i = 0; i < 3; i++)
				k.add(create(f, "Cliente", "e" + i));
		});
		// Keys made in one transaction come out consecutive, e.g. 41 then 42.
		assertEquals(k.get(0).add(BigDecimal.ONE), k.get(1));
		EntityPrimaryKey pk = f.getPrimaryKeyFromMap("Cliente", Collections.singletonMap("CODCLI", k.get(2)));
		// The key built from an XML element, with CODCLI as text, must equal the one built from a
		// map.
		assertEquals(pk, f.getPrimaryKeyFromXMLElement("Cliente", new Element("C").addContent(new Element("CODCLI").setText("" + k.get(2)))));
		assertEquals("e2", ((DynamicVO) f.findEntityByPrimaryKeyAsVO("Cliente", pk)).asString("EMAIL"));
		f.clearSessionCache("Cliente");
		// After the session cache is cleared, a lookup by the bare key must still see the saved
		// EMAIL.
		assertEquals("e2", ((DynamicVO) f.findEntityByPrimaryKey("Cliente", k.get(2)).getValueObject()).asString("EMAIL"));
		// Here the name is inlined as a literal rather than bound, and all three rows must match.
		assertEquals(3, f.findByDynamicFilter("Cliente", "this.NOME = '" + name + "'").size());
		h.execWithTX(() -> {
			f.removeEntity("Cliente", new Object[] { k.get(0) });
			// One row is already removed by key, so the criteria removal reports the remaining 2.
			assertEquals(2, f.removeByCriteria(byName()));
		});
		assertTrue(f.findByDynamicFinderAsVO(byName()).isEmpty());
	}

	/** Order by, max results and pages (the MySQL branch): each page in order, and whether more follow. */
	@Test
	public void finderOrdersLimitsAndPages() throws Exception {
		h.execWithTX(() -> {
			for (int i = 0; i < 5; i++)
				create(f, "Cliente", "e" + i);
		});
		List<String> seen = new ArrayList<>();
		// p = -1 tries setMaxResults alone; p = 0..2 are pages of size 2 over the five rows.
		for (int p = -1; p < 3; p++) {
			FinderWrapper fw = byName();
			fw.setOrderBy("EMAIL DESC");
			FinderWrapper.Pagination pg = new FinderWrapper.Pagination();
			pg.setPage(p);
			pg.setPageSize(2);
			if (p < 0)
				fw.setMaxResults(2);
			else
				fw.setPagination(pg);
			for (Object o : f.findByDynamicFinderAsVO(fw))
				seen.add(((DynamicVO) o).asString("EMAIL"));
			// For p = -1 the Pagination is never attached, so hasMore stays false.
			seen.add("" + pg.hasMore());
		}
		// Trace over EMAIL descending, e4 to e0: max 2 gives e4, e3; page 0 gives e4, e3 with
		// more; page 1 gives e2, e1 with more; page 2 gives e0 and no more, so pages count from 0.
		assertEquals("[e4, e3, false, e4, e3, true, e2, e1, true, e0, false]", seen.toString());
		h.execWithTX(() -> f.removeByCriteria(byName()));
	}

	@Test
	public void keyGeneratorClassIsCalledAndANullKeyAbortsTheInsert() throws Exception {
		int calls = KeyGen.calls;
		h.execWithTX(() -> {
			// Creating and at once removing the row leaves the table unchanged while counting
			// exactly one generator call.
			t.removeEntity("CliHook", new Object[] { create(t, "CliHook", null) });
			assertEquals(calls + 1, KeyGen.calls);
			KeyGen.giveNull = true;
			try {
				create(t, "CliHook", null);
				fail();
			} catch (Exception e) {
				// A null key must abort the insert, with a cause whose message carries the
				// expected phrase.
				assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("não retornou um valor"));
			} finally {
				KeyGen.giveNull = false;
			}
		});
	}

	/** restartEntity runs only with a provider listener: HooksTest.Hook refills the bare metadata. */
	@Test
	public void entitiesRegisteredRestartedAndUnregisteredAtRuntime() throws Exception {
		EntityMetadataImpl reg = new EntityMetadataImpl("CliReg");
		reg.setMainObject("CLI");
		reg.setCommitType(1);
		// CliReg borrows CliHook's runtime info rather than building its own.
		reg.setRuntime(t.getDAOInstance("CliHook").getEntity().getRuntimeInfo());
		t.registryEntity(reg);
		EntityDAO dao = t.getDAOInstance("CliReg");
		EntityDAOListener l = new HooksTest.Hook();
		dao.addDAOListener(l);
		// With the hook attached, the restart finalizes the old DAO, which the hook records, and
		// later lookups get a new DAO instance.
		t.restartEntity("CliReg");
		assertTrue(HooksTest.seen.contains("finalized CliReg"));
		assertNotSame(dao, t.getDAOInstance("CliReg"));
		// The restarted entity must still insert and remove.
		h.execWithTX(() -> t.removeEntity("CliReg", new Object[] { create(t, "CliReg", null) }));
		t.unregistryEntity("CliReg");
		try {
			t.getDAOInstance("CliReg");
			fail();
		} catch (PersistenceException e) {
			// Once unregistered, the lookup fails with a message naming both facade and entity.
			assertTrue(e.getMessage().contains("jape.test:CliReg"));
		}
	}

	/** PedTotal (test/PedTotal.xml) sums VLRTOT over the Pedidos of a Cliente. */
	@Test
	public void aGroupedFieldIsSummedPerKey() throws Exception {
		BigDecimal[] k = new BigDecimal[1];
		h.execWithTX(() -> {
			k[0] = create(f, "Cliente", null);
			for (int v = 2; v <= 3; v++)
				JapeFactory.dao("Pedido").create().set("CODCLI", k[0]).set("DTPED", new Timestamp(0)).set("VLRTOT", new BigDecimal(v)).save();
		});
		Collection found = t.findByDynamicFinderAsVO(new FinderWrapper("PedTotal", "this.CODCLI = ?", new Object[] { k[0] }));
		// The grouped entity gives one row for the key with VLRTOT 2 + 3 = 5.
		assertEquals(5, ((DynamicVO) found.iterator().next()).asBigDecimal("VLRTOT").intValue());
	}
}
