/*
 * Checks the events Jape sends while a CliHook entity is created, updated and removed in one
 * transaction. The entity's own Listener and the global subclass both record each callback into
 * the shared seen list, and transform calls are recorded as well. A second test sets fail so that
 * afterInsert throws, then checks that the exception surfaces with that message as its cause and
 * that no row remains. CliHook rows get NOME through transferData, which copies the map's "nome"
 * entry.
 */
package br.com.meldaria.jape.event;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.DataTransformer;
import br.com.meldaria.jape.vo.*;
import host.JBossHost;

/** CliHook (test/CliHook.xml) names Listener (as listener and data-transformer); the test jape-cfg.xml names Global. */
public class PersistenceEventTest {

	/**
	 * Shared by every Listener instance; the write test clears it before running.
	 */
	static List<String> seen = new Vector<>();
	/**
	 * Name of the callback that throws, compared after any ":old>new" suffix is added; when it is
	 * empty, no callback throws.
	 */
	static String fail = "";

	public static class Listener implements PersistenceEventListener, DataTransformer {
		void on(String m, PersistenceEvent e) throws Exception {
			// Only update events read ModifingFields; for them the entry becomes, for example,
			// "beforeUpdate:null>x" when EMAIL goes from null to "x".
			ModifingFields mf = m.contains("Update") ? e.getModifingFields() : null;
			seen.add(m += mf == null ? "" : ":" + mf.getOldValue("EMAIL") + ">" + mf.getNewValue("EMAIL"));
			if (m.equals(fail))
				throw new Exception("no " + m);
		}
		public void beforeInsert(PersistenceEvent e) throws Exception { on("beforeInsert", e); }
		public void afterInsert(PersistenceEvent e) throws Exception { on("afterInsert", e); }
		public void beforeDelete(PersistenceEvent e) throws Exception { on("beforeDelete", e); }
		public void afterDelete(PersistenceEvent e) throws Exception { on("afterDelete", e); }
		public void beforeUpdate(PersistenceEvent e) throws Exception { on("beforeUpdate", e); }
		public void afterUpdate(PersistenceEvent e) throws Exception { on("afterUpdate", e); }
		public void afterLoadValueObject(PersistenceEvent e) {}
		public void afterRetrieveValueObject(PersistenceEvent e) {}
		public void updateRequired(PersistenceEvent e) {}
		/**
		 * Fills NOME from the "nome" key of the map passed to transferDataToValueObject.
		 */
		public void transferData(PersistenceEvent e) { ((DynamicVO) e.getVo()).setProperty("NOME", e.getTransferData().get("nome")); }
		public void start() {}
		public void transform(PersistenceEvent e) { seen.add("transform"); }
	}

	/** Hears every entity; records CliHook only. */
	public static class Global extends Listener {
		/**
		 * Skips other entities and prefixes "g.", so the global listener's entries can be told
		 * apart and only cover CliHook.
		 */
		void on(String m, PersistenceEvent e) throws Exception {
			if (e.getEntity().getName().equals("CliHook"))
				super.on("g." + m, e);
		}
	}

	static {
		JBossHost.startServices();
	}

	EntityFacade f = new EntityFacade("jape.test");

	/**
	 * Builds a default CliHook VO, has NOME filled from the map, then inserts it.
	 */
	PersistentLocalEntity create(String name) throws Exception {
		EntityVO vo = f.getDefaultValueObjectInstance("CliHook");
		f.transferDataToValueObject("CliHook", vo, Collections.singletonMap("nome", name));
		return f.createEntity("CliHook", vo);
	}

	@Test
	public void listenersSeeEveryWrite() throws Exception {
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			seen.clear();
			String name = "E" + System.nanoTime();
			h.execWithTX(() -> {
				PersistentLocalEntity e = create(name);
				DynamicVO vo = (DynamicVO) e.getValueObject();
				assertEquals(name, vo.asString("NOME"));
				vo.setProperty("EMAIL", "x");
				e.setValueObject((EntityVO) vo);
				e.remove();
			});
			// For each event the CliHook listener runs before the global one; transform is
			// recorded after g.beforeInsert and after g.afterInsert, and never during the update
			// or delete.
			assertEquals("[beforeInsert, g.beforeInsert, transform, afterInsert, g.afterInsert, transform, beforeUpdate:null>x, g.beforeUpdate:null>x, "
					+ "afterUpdate:null>x, g.afterUpdate:null>x, beforeDelete, g.beforeDelete, afterDelete, g.afterDelete]", seen.toString());
		} finally {
			JapeSession.close(h);
		}
	}

	/** afterInsert throwing aborts the insert: the transaction is rolled back. */
	@Test
	public void aListenerExceptionAbortsTheWrite() throws Exception {
		JapeSession.SessionHandle h = JapeSession.open();
		String name = "A" + System.nanoTime();
		try {
			fail = "afterInsert";
			h.execWithTX(() -> create(name));
			fail();
		} catch (Exception e) {
			// execWithTX wraps the listener's exception, so the message is found on the cause.
			assertEquals("no afterInsert", e.getCause().getMessage());
			// The rolled-back insert leaves no row with this run's name.
			assertTrue(f.findByDynamicFilter("CliHook", "this.NOME = '" + name + "'").isEmpty());
		} finally {
			// Reset so that afterInsert does not throw in other tests.
			fail = "";
			JapeSession.close(h);
		}
	}
}
