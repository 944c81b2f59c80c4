/*
 * Drives two EJB-backed entities, a client and its orders, through EntityFacade and the Jape DAO
 * in two transactions, then checks the database directly over JDBC. The first transaction creates
 * the client and two orders and records their keys. The second reads the client back, finds one
 * order with a dynamic finder, changes its total and deletes the other order. A final JNDI lookup
 * of an unbound name must fail with NameNotFoundException.
 */
package br.com.meldaria.jape;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.net.URLClassLoader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Test;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bmp.PersistentLocalHomeEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

/**
 * The application's part of two use-ejb entities (jape-ejb/), whose homes the host binds in JNDI.
 */
public class EntityFacadeEjbTest {

	/**
	 * Local view that the entities the facade returns for ClienteEJB are checked against with
	 * instanceof.
	 */
	public interface ClienteLocal extends PersistentLocalEntity {
	}

	public interface ClienteLocalHome extends PersistentLocalHomeEntity {
		ClienteLocal create(EntityVO vo) throws CreateException;

		ClienteLocal findByPrimaryKey(EntityPrimaryKey key) throws FinderException;
	}

	public interface PedidoLocal extends PersistentLocalEntity {
	}

	public interface PedidoLocalHome extends PersistentLocalHomeEntity {
		PedidoLocal create(EntityVO vo) throws CreateException;

		PedidoLocal findByPrimaryKey(EntityPrimaryKey key) throws FinderException;
	}

	@Test
	public void entitiesRunThroughTheirLocalHomes() throws Exception {
		URL entities = getClass().getClassLoader().getResource("jape-ejb/");
		// The extra loader is installed before the services start, so startup can find the files
		// under jape-ejb/ through the thread's context class loader.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { entities }, getClass().getClassLoader()));
		JBossHost.startServices();
		// The nanoTime suffix keeps NOME unique across runs that share the database.
		final String name = "ejb" + System.nanoTime();
		final Timestamp dtped = Timestamp.valueOf("2024-01-02 03:04:05");
		// Filled from inside the transaction blocks: index 0 holds the client key, 1 and 2 the
		// order keys.
		final Object[] keys = new Object[3];
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			final EntityFacade facade = JapeFactory.getEntityFacade();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO cli = (DynamicVO) facade.getDefaultValueObjectInstance("ClienteEJB");
					cli.setProperty("NOME", name);
					PersistentLocalEntity created = facade.createEntity("ClienteEJB", (EntityVO) cli);
					assertTrue(created instanceof ClienteLocal);
					keys[0] = ((DynamicVO) created.getValueObject()).asBigDecimal("CODCLI");
					// Two orders for the same client, with totals 1 and 2, so a finder on the
					// total can single out one of them.
					for (int i = 1; i < 3; i++)
						keys[i] = JapeFactory.dao("PedidoEJB").create().set("CODCLI", keys[0]).set("DTPED", dtped)
								.set("VLRTOT", new BigDecimal(i)).save().asBigDecimal("NUPED");
				}
			});
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					PersistentLocalEntity cli = facade.findEntityByPrimaryKey("ClienteEJB", keys[0]);
					assertTrue(cli instanceof ClienteLocal);
					Collection pedidos = ((DynamicVO) cli.getValueObject()).asCollection("Pedidos");
					// The client's Pedidos relation sees both orders committed by the first block.
					assertEquals(2, pedidos.size());
					Collection found = facade.findByDynamicFinder(new FinderWrapper("PedidoEJB", "this.CODCLI = ? AND this.VLRTOT = 1", new Object[] { keys[0] }));
					PedidoLocal ped = (PedidoLocal) found.iterator().next();
					assertEquals(1, found.size());
					DynamicVO vo = (DynamicVO) ped.getValueObject();
					vo.setProperty("VLRTOT", new BigDecimal("9.50"));
					ped.setValueObject((EntityVO) vo);
					// Deleting the order with total 2 leaves only the one just updated.
					assertTrue(JapeFactory.dao("PedidoEJB").delete(keys[2]));
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		// Read after the session is closed, so only committed changes show: one joined row, the
		// first order with its new total.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/jape", "jape", "jape");
				PreparedStatement ps = c.prepareStatement("SELECT C.NOME, P.NUPED, P.VLRTOT FROM CLIENTE C JOIN PEDIDO P ON P.CODCLI = C.CODCLI WHERE C.CODCLI = ?")) {
			ps.setObject(1, keys[0]);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(name, rs.getString(1));
			// The key came back as BigDecimal while the column is read as long, so both sides are
			// compared as long.
			assertEquals(((BigDecimal) keys[1]).longValue(), rs.getLong(2));
			// BigDecimal.equals also compares scale, so the stored total must come back with two
			// decimals.
			assertEquals(new BigDecimal("9.50"), rs.getBigDecimal(3));
			assertFalse(rs.next());
		}
		try {
			new InitialContext().lookup("local/NenhumEJB");
			fail();
		} catch (NameNotFoundException expected) {
		}
	}
}
