/*
 * Tests NativeSql on the JapeDS wrapper: named and positional parameters, SQL loaded from a
 * resource with a block removed and a comment replaced, batched inserts, and lookups through
 * getColumnValue. All tests share the session started in open and the NSQL_ROWS table. Each test
 * instance has its own tag, so the rows of different tests do not mix.
 */
package br.com.meldaria.jape.sql;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import host.JBossHost;

public class NativeSqlTest {

	/**
	 * EasySQLTest uses the same statement, so both tests work on the same table layout.
	 */
	static final String TABLE = "CREATE TABLE IF NOT EXISTS NSQL_ROWS (TAG VARCHAR(40), SEQ DECIMAL(10,0), NOME VARCHAR(60), DT DATETIME)";

	static JdbcWrapper jdbc;
	/**
	 * JUnit builds one instance per test, so each test's rows carry their own tag and every query
	 * filters on it.
	 */
	final String tag = "ns" + System.nanoTime();

	@BeforeClass
	public static void open() throws Exception {
		JBossHost.startServices();
		JapeSession.open();
		jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource("JapeDS");
		new NativeSql(jdbc).executeUpdate(TABLE);
	}

	private void insert(int seq, String nome) throws Exception {
		// :TAG is set through the name "tag", so named parameters match regardless of case; the ?
		// takes the value from addParameter.
		NativeSql ns = new NativeSql(jdbc).appendSql("INSERT INTO NSQL_ROWS (TAG, NOME, SEQ) VALUES (:TAG, :NOME, ?)");
		ns.setNamedParameter("tag", tag);
		ns.setNamedParameter("NOME", nome);
		ns.addParameter(new BigDecimal(seq));
		assertTrue(ns.executeUpdate());
		NativeSql.releaseResources(ns);
	}

	/**
	 * Collects NOME from every row, each followed by ';', then releases the statement resources.
	 */
	private String names(NativeSql ns) throws Exception {
		StringBuilder names = new StringBuilder();
		for (ResultSet rs = ns.executeQuery(); rs.next();)
			names.append(rs.getString("NOME")).append(';');
		NativeSql.releaseResources(ns);
		return names.toString();
	}

	@Test
	public void appendedSqlRunsWithNamedAndPositionalParameters() throws Exception {
		insert(1, "ana");
		insert(2, "bia");
		NativeSql ns = new NativeSql(jdbc).appendSql("SELECT NOME FROM NSQL_ROWS WHERE TAG = :TAG AND SEQ >= ? ORDER BY SEQ");
		ns.setNamedParameter("TAG", tag);
		ns.addParameter(BigDecimal.ONE);
		assertEquals("ana;bia;", names(ns));
		// getColumnValue binds the array values to :T and :S in order and returns the selected
		// column of the matching row.
		assertEquals("bia", NativeSql.getColumnValue("NOME", "NSQL_ROWS", "TAG = :T AND SEQ = :S", new Object[] { tag, 2 }, jdbc));
	}

	@Test
	public void loadedSqlDropsBlocksAndReplacesComments() throws Exception {
		insert(1, "ana");
		insert(2, "bia");
		NativeSql ns = new NativeSql(jdbc);
		ns.loadSql(NativeSqlTest.class, "NativeSqlTest.sql");
		// With BYSEQ removed and the ORDER comment replaced by a descending sort, both rows come
		// back with bia first.
		ns.removeSQLBlock("BYSEQ");
		ns.replaceSQLComment("ORDER", "ORDER BY SEQ DESC");
		ns.setNamedParameter("TAG", tag);
		assertEquals("bia;ana;", names(ns));
	}

	@Test
	public void batchSendsFullBatchesAndFlushesTheTail() throws Exception {
		NativeSql ns = new NativeSql(jdbc).appendSql("INSERT INTO NSQL_ROWS (TAG, SEQ, NOME) VALUES (:TAG, :SEQ, 'b')");
		ns.setReuseStatements(true);
		// With a batch size of 2, the second addBatch sends rows 1 and 2; row 3 waits until
		// flushBatchTail.
		ns.setBatchUpdateSize(2);
		ns.setNamedParameter("TAG", tag);
		for (int i = 1; i <= 3; i++) {
			ns.setNamedParameter("SEQ", new BigDecimal(i));
			ns.addBatch();
		}
		assertEquals(2, count());
		ns.flushBatchTail();
		assertEquals(3, count());
		NativeSql.releaseResources(ns);
	}

	private int count() throws Exception {
		return ((Number) NativeSql.getColumnValue("COUNT(*)", "NSQL_ROWS", "TAG = ?", new Object[] { tag }, jdbc)).intValue();
	}

	@Test
	public void namedParametersBindInTextOrderOutsideLiteralsAndComments() throws Exception {
		// Names inside quotes or inside the block comment stay as text; :A and :a both take "x",
		// :b takes the value set as "B", and the trailing ? takes "z".
		NativeSql ns = new NativeSql(jdbc).appendSql("SELECT :A, ':A ?', :b, 'it''s :X', :a, ? /* :C */");
		ns.setNamedParameter("a", "x");
		ns.setNamedParameter("B", "y");
		ns.addParameter("z");
		ResultSet rs = ns.executeQuery();
		assertTrue(rs.next());
		StringBuilder row = new StringBuilder();
		for (int i = 1; i <= 6; i++)
			row.append(rs.getString(i)).append('|');
		assertEquals("x|:A ?|y|it's :X|x|z|", row.toString());
		NativeSql.releaseResources(ns);
		// :MISSING has no value set, so executeQuery refuses with IllegalStateException.
		try {
			ns.executeQuery("SELECT :A, :MISSING");
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
