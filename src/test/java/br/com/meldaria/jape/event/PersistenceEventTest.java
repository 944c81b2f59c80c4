package br.com.meldaria.jape.event;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.DataTransformer;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import host.JBossHost;

/** CliHook (test/CliHook.xml) names Listener and Transformer; test jape-cfg.xml names Global. */
public class PersistenceEventTest {

	static List<String> seen = new Vector<>();

	static String fail = "";

	public static class Listener implements PersistenceEventListener {
		void on(String m, PersistenceEvent e) throws Exception {
			if (m.contains("Update"))
				m += ":" + e.getModifingFields().getOldValue("EMAIL") + ">" + e.getModifingFields().getNewValue("EMAIL");
			seen.add(m);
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
		public void transferData(PersistenceEvent e) {
			((DynamicVO) e.getVo()).setProperty("NOME", e.getTransferData().get("nome"));
		}
		public void start() {}
	}

	/** Named by global.event.listener.impl, so it hears every entity: it records CliHook only. */
	public static class Global extends Listener {
		void on(String m, PersistenceEvent e) throws Exception {
			if (e.getEntity().getName().equals("CliHook"))
				super.on("g." + m, e);
		}
	}

	public static class Transformer implements DataTransformer {
		public void transform(PersistenceEvent e) {
			seen.add("transform");
		}
	}

	EntityFacade f = new EntityFacade("jape.test");

	static {
		JBossHost.startServices();
	}

	PersistentLocalEntity create(String name) throws Exception {
		DynamicVO vo = (DynamicVO) f.getDefaultValueObjectInstance("CliHook");
		f.transferDataToValueObject("CliHook", (EntityVO) vo, Collections.singletonMap("nome", name));
		return f.createEntity("CliHook", (EntityVO) vo);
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
			assertEquals("[beforeInsert, g.beforeInsert, transform, afterInsert, g.afterInsert, transform, beforeUpdate:null>x, "
					+ "g.beforeUpdate:null>x, afterUpdate:null>x, g.afterUpdate:null>x, beforeDelete, g.beforeDelete, afterDelete, g.afterDelete]",
					seen.toString());
		} finally {
			JapeSession.close(h);
		}
	}

	/** beforeDelete throwing leaves the row; afterInsert throwing rolls the insert back with the transaction. */
	@Test
	public void aListenerExceptionAbortsTheWrite() throws Exception {
		JapeSession.SessionHandle h = JapeSession.open();
		String name = "A" + System.nanoTime(), where = "this.NOME = '" + name + "'";
		try {
			fail = "afterInsert";
			try {
				h.execWithTX(() -> create(name));
				fail();
			} catch (Exception e) {
				assertEquals("no afterInsert", e.getCause().getMessage());
			}
			assertTrue(f.findByDynamicFilter("CliHook", where).isEmpty());
			fail = "beforeDelete";
			h.execWithTX(() -> {
				PersistentLocalEntity e = create(name);
				try {
					e.remove();
					fail();
				} catch (Exception x) {
					assertEquals(1, f.findByDynamicFilter("CliHook", where).size());
				}
				fail = "";
				e.remove();
			});
		} finally {
			fail = "";
			JapeSession.close(h);
		}
	}
}
