package br.com.meldaria.jape.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.*;

import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOListener;
import br.com.meldaria.jape.event.MetaDataProviderListener;
import br.com.meldaria.jape.metadata.*;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import host.JBossHost;

/** Hooks named by test/provider.xml, test/CliHook.xml and the test jape-cfg.xml. */
public class HooksTest {

	static List<String> seen = new Vector<>();

	public static class Config implements EntityConfigurationProvider {
		public boolean useStoredProcedureToQuery(Connection c, EntityMetaData emd) { return false; }
		public boolean reloadEntityAfterWrite(Connection c, EntityMetaData emd) { return false; }
		public void configureDAO(Connection c, EntityDAO dao) { seen.add("configure " + dao.getEntityName()); }
	}

	/** Fills an entity registered bare (registryEntity, restartEntity) with the objects and key of CliHook. */
	public static class ProviderListener implements MetaDataProviderListener {
		public void afterLoadProvider(MetaDataProvider p) { seen.add("provider " + p.getName()); }
		public void afterLoadEntity(EntityMetaData e) {
			seen.add("entity " + e.getName());
			if (e.getEntityObjects().isEmpty()) {
				EntityMetaData hook = e.getMetaDataProvider().getEntity("CliHook");
				((EntityMetadataImpl) e).addEntityObject(hook.getEntityObject("CLI"));
				((EntityMetadataImpl) e).setEntityKey(hook.getEntityKey());
			}
		}
	}

	public static class Finder implements FinderListener {
		public void beforeExecute(EntityMetaData emd, FinderWrapper fw) {
			if ("none".equals(fw.getWhere()))
				fw.setWhere("1 = 2");
		}
	}

	public static class DaoListener implements EntityDAOListener {
		public void daoInitialized(EntityDAO dao) { seen.add("initialized " + dao.getEntityName()); }
		public void daoFinalized(EntityDAO dao) { seen.add("finalized " + dao.getEntityName()); }
	}

	@Test
	public void hooksAreCalled() throws Exception {
		JBossHost.startServices();
		EntityFacade f = new EntityFacade("jape.test");
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			assertTrue(seen.toString(), seen.containsAll(Arrays.asList("provider jape.test", "entity CliHook", "configure CliHook", "configure Cliente")));
			assertTrue(f.findByDynamicFinder(new FinderWrapper("CliHook", "none")).isEmpty());
		} finally {
			JapeSession.close(h);
		}
	}

	/** restartEntity runs only with a provider listener, which refills the bare metadata it registers. */
	@Test
	public void entitiesRegisteredRestartedAndUnregisteredAtRuntime() throws Exception {
		JBossHost.startServices();
		EntityFacade f = new EntityFacade("jape.test");
		EntityMetadataImpl reg = new EntityMetadataImpl("CliReg");
		reg.setMainObject("CLI");
		reg.setCommitType(1);
		reg.setRuntime(f.getDAOInstance("CliHook").getEntity().getRuntimeInfo());
		f.registryEntity(reg);
		EntityDAO dao = f.getDAOInstance("CliReg");
		DaoListener l = new DaoListener();
		dao.addDAOListener(l);
		f.restartEntity("CliReg");
		assertTrue(seen.contains("finalized CliReg"));
		assertNotSame(dao, f.getDAOInstance("CliReg"));
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			h.execWithTX(() -> {
				DynamicVO vo = (DynamicVO) f.getDefaultValueObjectInstance("CliReg");
				vo.setProperty("NOME", "R" + System.nanoTime());
				f.createEntity("CliReg", (EntityVO) vo).remove();
			});
		} finally {
			JapeSession.close(h);
		}
		f.unregistryEntity("CliReg");
		try {
			f.getDAOInstance("CliReg");
			fail();
		} catch (PersistenceException e) {
			assertTrue(e.getMessage().contains("jape.test:CliReg"));
		}
	}
}
