/*
 * Checks that the Jape DAO keeps serving a cached client after a direct SQL update, and reads the
 * fresh value once invalidateCache is invoked over JMX. The same row is renamed six times, once
 * for each pairing of the Jape MBean or an XMLMetaDataPublisher with one form of invalidateCache:
 * no argument, a provider name, or a provider and an entity name.
 */
package br.com.meldaria.jape.core;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.meldaria.jape.metadata.mbean.XMLMetaDataPublisher;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

public class CacheInvalidationTest {

	static MBeanServer server;

	static ObjectName publisher;

	static BigDecimal key;

	@BeforeClass
	public static void deploy() throws Exception {
		server = JBossHost.deploy();
		// Registered as a JBoss service descriptor would; not started, the Jape MBean loaded the provider.
		publisher = new ObjectName("jboss.jape:service=XMLMetaDataPublisher");
		server.registerMBean(new XMLMetaDataPublisher(), publisher);
	}

	/**
	 * Builds an all-String signature with one entry per argument, so each of the three arities
	 * reaches its own operation.
	 */
	static void invalidate(ObjectName mbean, Object... args) throws Exception {
		String[] signature = new String[args.length];
		Arrays.fill(signature, String.class.getName());
		server.invoke(mbean, "invalidateCache", args, signature);
	}

	static String nome() throws Exception {
		return JapeFactory.dao("Cliente").findByPK(key).asString("NOME");
	}

	@Test
	public void aRowChangedOutsideIsReadFreshOnlyAfterInvalidateCache() throws Exception {
		String nome = "ci" + System.nanoTime(), seen = nome;
		JapeSession.SessionHandle h = JapeSession.open();
		try (Connection c = ((DataSource) new InitialContext().lookup(JBossHost.DATA_SOURCE)).getConnection()) {
			h.execWithTX(() -> key = JapeFactory.dao("Cliente").create().set("NOME", nome).save().asBigDecimal("CODCLI"));
			assertEquals(seen, nome());
			// Plain JDBC on the data source bypasses Jape, so its cache is not told of the change.
			PreparedStatement rename = c.prepareStatement("UPDATE CLIENTE SET NOME = ? WHERE CODCLI = ?");
			rename.setBigDecimal(2, key);
			for (ObjectName mbean : new ObjectName[] { JBossHost.JAPE_NAME, publisher }) {
				for (Object[] args : new Object[][] { {}, { "xml.entity.metadata" }, { "xml.entity.metadata", "Cliente" } }) {
					// Each round appends the argument count, so every name differs: a row first
					// named ci5 becomes ci50, ci501, ci5012, then ci50120 and so on.
					String changed = seen + args.length;
					rename.setString(1, changed);
					rename.executeUpdate();
					// Still the previous value, because the read is served from the cache.
					assertEquals(seen, nome());
					invalidate(mbean, args);
					assertEquals(changed, nome());
					// The next round's stale check compares against this value.
					seen = changed;
				}
			}
		} finally {
			JapeSession.close(h);
		}
	}
}
