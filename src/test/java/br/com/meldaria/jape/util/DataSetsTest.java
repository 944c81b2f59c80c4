/*
 * Tests in-memory data structures over Cliente rows: RowSet, ResultSetWrapper, InMemoryDataSet,
 * RecordableResultSetBuilder result sets and BlobColumn. Class setup opens one session and one
 * JDBC wrapper shared by every test, and saves rows PREFIX + "b" and PREFIX + "a", where only "a"
 * gets DTCAD. query returns just those two rows, sorted by NOME in the given direction, with DTCAD
 * read under the label CADASTRO. The data set test saves "c" as well, which the IN (?, ?) queries
 * never match.
 */
package br.com.meldaria.jape.util;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.BlobColumn;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.RecordableResultSetBuilder;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

/**
 * Over the Cliente rows PREFIX + "a" and "b" that the test saves ("c" invalidates the data set).
 */
public class DataSetsTest {

	/**
	 * Besides keeping this run's rows apart, the prefix also serves as the name of the cached data
	 * set.
	 */
	static final String PREFIX = "ds" + System.nanoTime();
	/**
	 * One fixed timestamp, so tests can compare it for exact equality.
	 */
	static final Timestamp DTCAD = Timestamp.valueOf("2024-05-06 07:08:09");
	static JapeSession.SessionHandle hnd;
	static JdbcWrapper jdbc;

	@BeforeClass
	public static void open() throws Exception {
		JBossHost.startServices();
		hnd = JapeSession.open();
		jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource("JapeDS");
		// "b" is saved before "a"; every query sorts by NOME, so the order seen never depends on
		// insert order.
		save("b", "a");
	}

	private static void save(final String... nomes) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				for (String nome : nomes)
					JapeFactory.dao("Cliente").create().set("NOME", PREFIX + nome).set("DTCAD", nome.equals("a") ? DTCAD : null).save();
			}
		});
	}

	private static ResultSet query(String order) throws Exception {
		NativeSql ns = new NativeSql(jdbc).appendSql("SELECT NOME, CODCLI, DTCAD AS CADASTRO FROM CLIENTE WHERE NOME IN (?, ?) ORDER BY NOME " + order);
		ns.addParameter(PREFIX + "a");
		ns.addParameter(PREFIX + "b");
		return ns.executeQuery();
	}

	@Test
	public void rowSetIteratesAndNavigatesACopiedResultSet() throws Exception {
		// Ascending order gives "a" first, then "b".
		RowSet rows = RowSet.buildFromResultSet(query("ASC"));
		Iterator ite = rows.iterator();
		RowSet.Row a = (RowSet.Row) ite.next();
		assertTrue(a.getInt("CODCLI") > 0);
		// Row columns count from 0, so index 2 is CADASTRO and index 0 is NOME.
		assertEquals(DTCAD, a.getTimestamp(2));
		assertNull(((RowSet.Row) ite.next()).getTimestamp("CADASTRO"));
		assertFalse(ite.hasNext());
		RowSet.RowSetNavigator nav = rows.navigator();
		nav.goToLineNumber(1);
		assertEquals(PREFIX + "b", nav.getActualLine().getString("NOME"));
		assertEquals(PREFIX + "a", nav.previous().getString(0));
		assertFalse(nav.hasPrevious());

		ite = RowSet.buildFromResultSet(query("DESC"), Boolean.TRUE).iterator();
		// Calling hasNext twice must not advance the iterator.
		assertTrue(ite.hasNext() && ite.hasNext());
		assertEquals(PREFIX + "b", ((RowSet.Row) ite.next()).getString("NOME"));
		assertTrue(ite.hasNext());
		assertEquals(PREFIX + "a", ((RowSet.Row) ite.next()).getString("NOME"));
		assertFalse(ite.hasNext());
	}

	@Test
	public void resultSetWrapperServesResultSetsAndEntityVOs() throws Exception {
		ResultSetWrapper fromRs = ResultSetWrapper.build(query("DESC"));
		// Sorting the descending result by NOME puts "a" first again.
		fromRs.sortBy(new String[] { "NOME" });
		ResultSet rs = fromRs.getFowardOnlyResultSet();
		assertTrue(rs.next());
		assertEquals(PREFIX + "a", rs.getString(1));
		assertEquals(DTCAD, rs.getTimestamp("CADASTRO"));

		ResultSetWrapper fromVOs = ResultSetWrapper.build(JapeFactory.dao("Cliente").find("NOME IN (?, ?)", PREFIX + "a", PREFIX + "b"),
				JapeFactory.getEntityFacade().getDAOInstance("Cliente"));
		fromVOs.sortBy(new String[] { "NOME" });
		// After the sort, row 1 is "b", and the subset holds only that row.
		rs = fromVOs.subset(Collections.singletonList(fromVOs.getRow(1))).getFowardOnlyResultSet();
		assertTrue(rs.next());
		assertEquals(PREFIX + "b", rs.getString("NOME"));
		// getRow gives the values in column order, so index 1 is CODCLI: both sources must yield
		// the same key for "b".
		assertEquals(fromRs.getRow(1)[1], rs.getBigDecimal("CODCLI"));
		assertFalse(rs.next());
	}

	@Test
	public void inMemoryDataSetIsFilteredSortedAndReloadedAfterAnEntitySave() throws Exception {
		InMemoryDataSet.DatasetPreparer preparer = new InMemoryDataSet.DatasetPreparer() {
			public void prepare(NativeSql sql, InMemoryDataSet mds) {
				sql.appendSql("SELECT CODCLI, NOME, DTCAD AS CADASTRO, (SELECT COUNT(*) FROM PEDIDO P WHERE P.CODCLI = CLIENTE.CODCLI) AS PEDIDOS FROM CLIENTE WHERE NOME LIKE :P");
				sql.setNamedParameter("P", PREFIX + "%");
				mds.addObservingTable("CLIENTE");
			}
		};
		InMemoryDataSet mds = InMemoryDataSet.getDataSet(PREFIX, jdbc, preparer);
		// Asking again under the same name returns the cached instance.
		assertSame(mds, InMemoryDataSet.getDataSet(PREFIX, jdbc, preparer));
		ResultSet rs = mds.query().sortedBy(new String[] { "NOME" }).exec();
		assertTrue(rs.next());
		assertEquals(PREFIX + "a", rs.getString("NOME"));
		assertEquals(DTCAD, rs.getTimestamp("CADASTRO"));
		// No Pedido refers to these clients, so the sub-select counts 0.
		assertEquals(0, rs.getLong("PEDIDOS"));
		assertTrue(rs.next());
		assertEquals(PREFIX + "b", rs.getString(2));
		assertFalse(rs.next());

		// Saving into CLIENTE, a table the data set observes, invalidates it, so the next
		// getDataSet builds a new one holding "c".
		save("c");
		InMemoryDataSet reloaded = InMemoryDataSet.getDataSet(PREFIX, jdbc, preparer);
		assertNotSame(mds, reloaded);
		rs = reloaded.query().filter(new InMemoryDataSet.Filter() {
			public boolean aceptRow(Row row) {
				// The filter drops "b", leaving "a" and "c".
				return !row.asString("NOME").endsWith("b");
			}
		}).sortedBy(new String[] { "NOME" }).exec();
		assertTrue(rs.next());
		assertEquals(PREFIX + "a", rs.getString("NOME"));
		assertTrue(rs.next());
		assertEquals(PREFIX + "c", rs.getString("NOME"));
		assertFalse(rs.next());
	}

	@Test
	public void aRecordableResultSetIsEqualOnlyToItselfAndGoesInAHashSet() throws Exception {
		ResultSet rs = RecordableResultSetBuilder.build(query("ASC"));
		Set<ResultSet> set = new HashSet<ResultSet>();
		set.add(rs);
		assertTrue(set.contains(rs));
		// Two result sets built over the same rows are not equal, so equality goes by identity.
		assertFalse(rs.equals(RecordableResultSetBuilder.build(query("ASC"))));
	}

	@Test
	public void aBlobColumnIsReadFromPositionOne() throws Exception {
		BlobColumn blob = new BlobColumn(3);
		blob.setBytes(1, new byte[] { 1, 2, 3 });
		// Positions start at 1: getBytes(2, 2) returns the bytes at positions 2 and 3.
		assertArrayEquals(new byte[] { 1, 2, 3 }, blob.getBytes(1, 3));
		assertArrayEquals(new byte[] { 2, 3 }, blob.getBytes(2, 2));
	}
}
