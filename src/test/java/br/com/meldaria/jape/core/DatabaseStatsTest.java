/*
 * Reads two kinds of statistics that start with the host services: key-generation counts from the
 * DatabaseStats:type=General MBean, and DML counts that DMLStats writes to log files. The log
 * folder and flush interval are set as system properties before startup. The second test polls the
 * folder until its delete line appears.
 */
package br.com.meldaria.jape.core;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import host.JBossHost;

public class DatabaseStatsTest {

	static File logDir;

	@BeforeClass
	public static void start() throws Exception {
		// Read when DMLStats loads: its files go under this folder, written every 100 ms.
		logDir = Files.createTempDirectory("jape-log").toFile();
		System.setProperty("jboss.server.log.dir", logDir.getPath());
		System.setProperty("jape.dml.stats.flush.interval", "100");
		JBossHost.startServices();
	}

	@Test
	public void listKeyGenStatsAfterKeysWereGeneratedThenReset() throws Exception {
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			// One insert into CLIENTE, which generates one key.
			h.execWithTX(() -> JapeFactory.dao("Cliente").create().set("NOME", "ks" + System.nanoTime()).save());
		} finally {
			JapeSession.close(h);
		}
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("DatabaseStats:type=General");
		Object[] table = { null };
		String[] signature = { String.class.getName() };
		// The count may be 1 or 2, since the other test here also inserts into CLIENTE and the
		// test order is not fixed.
		assertTrue(((String) mbs.invoke(name, "listKeyGenStats", table, signature)).matches("(?s).*\nCLIENTE \\| [12] \\| \\d+ \\(ms\\)\n.*"));
		mbs.invoke(name, "resetKeyGenStats", null, null);
		// After the reset only the header line is left.
		assertEquals("TableName | calls | avg_time (ms)\n", mbs.invoke(name, "listKeyGenStats", table, signature));
	}

	@Test
	public void dmlStatsWritesItsLinesForInsertsUpdatesAndDeletes() throws Exception {
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			JapeWrapper dao = JapeFactory.dao("Cliente");
			h.execWithTX(() -> {
				DynamicVO vo = dao.create().set("NOME", "dml" + System.nanoTime()).save();
				dao.prepareToUpdate(vo).set("EMAIL", "dml@x").update();
				dao.delete(vo.asBigDecimal("CODCLI"));
			});
		} finally {
			JapeSession.close(h);
		}
		// One file per database user and day; lines are table,window,type,count,total ms,records
		// with type 0 insert, 1 update, 2 delete.
		String text = "";
		// Polls every 100 ms, for up to about ten seconds, until the line for a delete of one
		// record (type 2, count 1) shows up.
		for (int i = 0; i < 100 && !text.contains(",2,1,"); i++) {
			Thread.sleep(100);
			File[] files = new File(logDir, "dml_stats").listFiles();
			// At most one file may exist, and its name ends in two digits, two digits and four
			// digits before .log.
			assertTrue(files.length < 2 && (files.length == 0 || files[0].getName().matches("jape.*_dmlstats_\\d\\d-\\d\\d-\\d{4}\\.log")));
			text = files.length == 1 ? new String(Files.readAllBytes(files[0].toPath())) : "";
		}
		// Splitting on the empty string yields 0, 1 and 2, one check per statement type.
		for (String type : "012".split(""))
			assertTrue(text, text.matches("(?s)(.*\n)?CLIENTE,\\d+," + type + ",1,\\d+,1\n.*"));
	}
}
