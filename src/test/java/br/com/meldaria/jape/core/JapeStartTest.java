package br.com.meldaria.jape.core;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import host.JBossHost;

/**
 * Both starts bring up one DAO per sample entity with its columns read from MariaDB. Surefire runs
 * each test class in a JVM of its own, so each start begins with no Jape singleton.
 */
public class JapeStartTest {

	/**
	 * Also used by JapeClasspathStartTest. It expects exactly Cliente and Pedido, with 4 and 5
	 * columns as read from the database.
	 */
	static void assertSampleDAOs() {
		Map daos = EntityDAOLocator.getSingleton().getDAOSByProviderName("xml.entity.metadata");
		assertEquals(2, daos.size());
		assertEquals(4, JBossHost.columnCount((EntityDAO) daos.get("Cliente")));
		assertEquals(5, JBossHost.columnCount((EntityDAO) daos.get("Pedido")));
	}

	@Test
	public void jbossDeploymentBuildsEveryEntityDAO() throws Exception {
		// This starts Jape through the deployment, not by opening a session.
		JBossHost.deploy();
		assertSampleDAOs();
	}
}
