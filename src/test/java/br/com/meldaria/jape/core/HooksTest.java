/*
 * Checks that one class, Hook, is called as metadata provider listener, entity configuration
 * provider, finder listener and DAO listener once the host starts. Hook records events in the
 * static list seen, which the test then searches. It also rewrites one finder filter so that a
 * query returns nothing.
 */
package br.com.meldaria.jape.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.*;

import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.*;
import br.com.meldaria.jape.event.MetaDataProviderListener;
import br.com.meldaria.jape.metadata.*;
import br.com.meldaria.jape.util.FinderWrapper;
import host.JBossHost;

/** Hook is named by test/provider.xml (event-listener), test/CliHook.xml (finder-listener) and the test jape-cfg.xml. */
public class HooksTest {

	/**
	 * Static so the test reads what the configured Hook instance recorded; Vector keeps the adds
	 * synchronized.
	 */
	public static List<String> seen = new Vector<>();

	public static class Hook implements EntityConfigurationProvider, MetaDataProviderListener, FinderListener, EntityDAOListener {
		/**
		 * Neither stored-procedure queries nor reloading after a write is asked for.
		 */
		public boolean useStoredProcedureToQuery(Connection c, EntityMetaData emd) { return false; }
		public boolean reloadEntityAfterWrite(Connection c, EntityMetaData emd) { return false; }
		public void configureDAO(Connection c, EntityDAO dao) { seen.add("configure " + dao.getEntityName()); }
		public void afterLoadProvider(MetaDataProvider p) { seen.add("provider " + p.getName()); }
		/** Fills an entity registered bare (registryEntity, restartEntity) with the object and key of CliHook. */
		public void afterLoadEntity(EntityMetaData e) {
			seen.add("entity " + e.getName());
			EntityMetaData hook = e.getMetaDataProvider().getEntity("CliHook");
			// Only an entity with no objects is filled, so a fully declared entity is left as it
			// is.
			if (e.getEntityObjects().isEmpty()) {
				((EntityMetadataImpl) e).addEntityObject(hook.getEntityObject("CLI"));
				((EntityMetadataImpl) e).setEntityKey(hook.getEntityKey());
			}
		}
		/** Turns the filter "none" into one that matches nothing. */
		public void beforeExecute(EntityMetaData emd, FinderWrapper fw) {
			if ("none".equals(fw.getWhere()))
				fw.setWhere("1 = 2");
		}
		public void daoInitialized(EntityDAO dao) {}
		public void daoFinalized(EntityDAO dao) { seen.add("finalized " + dao.getEntityName()); }
	}

	@Test
	public void hooksAreCalled() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			// containsAll ignores order and extra events; the list's text serves as the failure
			// message.
			assertTrue(seen.toString(), seen.containsAll(Arrays.asList("provider jape.test", "entity CliHook", "configure CliHook", "configure Cliente")));
			// The filter none reaches beforeExecute and becomes 1 = 2, so the finder returns an
			// empty collection.
			assertTrue(new EntityFacade("jape.test").findByDynamicFinder(new FinderWrapper("CliHook", "none")).isEmpty());
		} finally {
			JapeSession.close(h);
		}
	}
}
