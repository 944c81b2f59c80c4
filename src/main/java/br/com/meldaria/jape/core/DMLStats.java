/*
 * Collects reported SQL statement executions into counters keyed by database user, table,
 * statement kind and time window, and appends them as comma-separated lines to one log file per
 * user per day. registryDMLActivity puts an activity on the shared queue. A daemon Processor
 * thread drains the queue, classifies each statement by regex and merges it into the shared mStats
 * map. A second daemon thread, StatsWritter, drains mStats, writes the totals, then sleeps for the
 * flush interval. Both threads start in the static initializer when the class first loads, and
 * each write clears the counters, so a line holds only what piled up since the previous write.
 */
package br.com.meldaria.jape.core;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMLStats {
	/**
	 * FROM may repeat zero or more times, so both "DELETE FROM T" and "DELETE T" capture T.
	 */
	private static Pattern DELETE_REGEX = Pattern.compile("DELETE\\s+(?:FROM\\s+)*(\\b\\w+\\b)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static Pattern INSERT_REGEX = Pattern.compile("INSERT\\s+INTO\\s+(\\b\\w+\\b)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static Pattern UPDATE_REGEX = Pattern.compile("UPDATE\\s+(\\b\\w+\\b)\\s+SET", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the procedure name from a JDBC escape call such as "{call PROC(?)}".
	 */
	private static Pattern STP_CALL_REGEX = Pattern.compile("\\{\\s*call\\s+\\b(\\w+\\b).*\\}", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static final List<DMLActivity> queue = new ArrayList<>();
	/**
	 * Bucket width in the same unit as the activity time, 600000 by default. A non-numeric
	 * property value makes class initialization fail.
	 */
	private static final long TIME_WINDOW = Long.parseLong(System.getProperty("jape.dml.stats.timewindow", "600000"));
	/**
	 * Used as a Thread.sleep argument, so it is in milliseconds; the default 60000 is one minute
	 * between writes.
	 */
	private static final long STATS_FLUSH_INTERVAL = Long.parseLong(System.getProperty("jape.dml.stats.flush.interval", "60000"));
	private static final Map<StatsKey, Stats> mStats = new HashMap<>();
	private static File dumpBaseFolder;
	
	static {
		// Output goes under the JBoss log directory when that property is set and non-empty,
		// otherwise under user.home.
		String path = StringUtils.getEmptyAsNull(System.getProperty("jboss.server.log.dir"));
		if (path == null) {
			path = StringUtils.getEmptyAsNull(System.getProperty("user.home"));
		}
		if (path == null) {
			path = "";
		}

		dumpBaseFolder = new File(path, "dml_stats");
		if (!dumpBaseFolder.exists()) {
			dumpBaseFolder.mkdirs();
		}

		Thread t =  new Thread(new Processor(), "DMLStats.Processor");
		// Both workers are daemons, so they never keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		t = new Thread(new StatsWritter(), "DMLStats.Writter");
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * A Number result is taken as the modified-record count, and an int[] result, as returned by
	 * batch execution, is summed: {1, 2, 3} gives 6. Any other result leaves the count at 0.
	 */
	public static void registryDMLActivity(String dbUser, String dml, long elapsedTime, long time, Object result) {
		DMLActivity act = new DMLActivity();
		act.dbUser = dbUser;
		act.dml = dml;
		act.elapsedTime = elapsedTime;
		act.time = time;

		if (result != null) {
			if (result instanceof Number) {
				act.modifiedRecords = ((Number) result).longValue();
			} else if (result instanceof int[]) {
				int[] v = (int[]) result;
				for (int i : v) {
					act.modifiedRecords += i;
				}
			}
		}
		synchronized (queue) {
			queue.add(act);
			// Wakes the Processor if it is waiting on an empty queue.
			queue.notifyAll();
		}
	}
	
	private static class DMLActivity {
		private String dbUser;
		private String dml;
		private long elapsedTime;
		private long time;
		private long modifiedRecords;
	}
	
	private static class Processor implements Runnable {
		@Override
		public void run() {
			try {
				// Consumes all queued activities at a time; an interrupt during wait or sleep ends the loop
				// through the catch.
				while (!Thread.currentThread().isInterrupted()) {
					List<DMLActivity> acts = null;
					synchronized (queue) {
						while (queue.isEmpty()) {
							// Waiting in a loop covers spurious wakeups and a queue that emptied
							// before the lock was reacquired.
							queue.wait();
						}
						// Copies the batch and clears it under the lock, so the regex work runs
						// outside the lock and callers are not blocked meanwhile.
						acts = new ArrayList<>(queue);
						queue.clear();
					}
					for (DMLActivity act : acts) {
						if (act != null) {
							process(act);
						}
					}
					
					// Pauses briefly between batches; each batch drains the whole queue.
					Thread.sleep(100);
				}
			} catch (Exception e) {
				System.out.println("DMLStats terminated");
			}
		}
		
		private void process(DMLActivity act) {
			// The patterns are tried in the order UPDATE, INSERT, DELETE, call, and the first
			// match wins. Types are coded 1, 0, 2 and 3 respectively.
			Matcher m = UPDATE_REGEX.matcher(act.dml);
			// Rounds the time down to its window start: 1234567 with the default 600000 gives
			// 1200000.
			long timeWindow = act.time / TIME_WINDOW * TIME_WINDOW;
			int type = -1;
			String table = null;
			if (m.find()) {
				// Upper-casing makes "orders" and "ORDERS" fall under the same key.
				table = m.group(1).toUpperCase();
				type = 1;
			} else {
				m = INSERT_REGEX.matcher(act.dml);
				if (m.find()) {
					table = m.group(1).toUpperCase();
					type = 0;
				} else {
					m = DELETE_REGEX.matcher(act.dml);
					if (m.find()) {
						table = m.group(1).toUpperCase();
						type = 2;
					} else {
						m = STP_CALL_REGEX.matcher(act.dml);
						if (m.find()) {
							table = m.group(1).toUpperCase();
							type = 3;
						}
					}
				}
			}
			
			// Statements matching no pattern, such as SELECT, keep type -1 and are not counted.
			if (type > -1) {
				synchronized (mStats) {
					StatsKey key = StatsKey.build(act.dbUser, table, type, timeWindow);
					Stats s = mStats.get(key);
					if (s == null) {
						s = new Stats();
						mStats.put(key, s);
					}
					
					s.qty += 1;
					s.totalTime += act.elapsedTime;
					s.records += act.modifiedRecords;
					// Wakes the writer if it is waiting on an empty map.
					mStats.notifyAll();
				}
			}
		}
	}
	
	private static class StatsWritter implements Runnable {
		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Collection<Entry<StatsKey, Stats>> items = null;
					synchronized (mStats) {
						while (mStats.isEmpty()) {
							mStats.wait();
						}
						
						// The snapshot and clear happen together under the lock, so no merge is
						// lost between them.
						items = new ArrayList<>(mStats.entrySet());
						mStats.clear();
					}
					
					if (items != null) {
						// The file date comes from the time of writing, not from the activity
						// time.
						String sDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
						// Holds one open file per user file name for this batch only; all of them
						// are closed after the loop.
						Map<String, RandomAccessFile> dumpFileByDBUserName = new HashMap<>();
						for (Entry<StatsKey, Stats> item : items) {
							// A failure on one entry drops only that line; the other entries are
							// still written.
							try {
								StatsKey key = item.getKey();
								String fKey = key.dbUser + "_dmlstats_" + sDate + ".log";
								RandomAccessFile raf = dumpFileByDBUserName.get(fKey);
								if (raf == null) {
									raf = prepareFileToWrite(fKey);
									dumpFileByDBUserName.put(fKey, raf);
								}
								
								final Stats stats = item.getValue();
								
								StringBuffer buf = new StringBuffer();
								// Line layout: table, window start, type code, execution count,
								// total elapsed time, modified records.
								buf.append(key.tableName).append(',').append(key.timeWindow).append(',').append(key.type).append(',').append(stats.qty).append(',').
									append(stats.totalTime).append(',').append(stats.records).append('\n');
								
								raf.writeBytes(buf.toString());
							} catch (Exception ignored) {}
						}
						
						for (RandomAccessFile raf: dumpFileByDBUserName.values()) {
							try {
								raf.close();
							} catch (Exception e) {}
						}
					}
					
					// The sleep comes after the write, so counts build up for at least this
					// interval before the next write.
					Thread.sleep(STATS_FLUSH_INTERVAL);
				}
			} catch (Exception e) {
				System.out.println("DML StatsWritter terminated");
				e.printStackTrace();
			}
		}
		
		private RandomAccessFile prepareFileToWrite(String fName) throws Exception {
			File f = new File(dumpBaseFolder, fName);
			if (!f.exists()) {
				f.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			// Moving to the end makes each write append to earlier content rather than overwrite
			// it.
			raf.seek(raf.length());
			return raf;
		}
	}
	
	private static class Stats {
		long qty; long records; long totalTime;
	}
	
	/**
	 * Equality and hashing rely only on the composed key string, so two keys built from the same
	 * four values match.
	 */
	private static class StatsKey {
		private String dbUser;
		private String tableName;
		private int type;
		private long timeWindow;
		
		private String key;
		
		public static StatsKey build(String dbUser, String tableName, int type, long timeWindow) {
			StatsKey r = new StatsKey();
			r.dbUser = dbUser;
			r.tableName = tableName;
			r.type = type;
			r.timeWindow = timeWindow;
			// For example, user APP, table ORDERS, type 1 and window 1200000 give
			// "APP:ORDERS:1:1200000".
			r.key = dbUser + ":" + tableName + ":" + type + ":" + timeWindow;
			return r;
		}
		
		@Override
		public int hashCode() {
			return key.hashCode();
		}
		
		@Override
		public boolean equals(Object other) {
			return ((StatsKey) other).key.equals(key);
		}
	}
}
