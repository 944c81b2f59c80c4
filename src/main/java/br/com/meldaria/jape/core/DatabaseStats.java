/*
 * Singleton management bean, registered on the platform MBean server as
 * "DatabaseStats:type=General" when the class loads. regKeyGenCall adds calls and elapsed time per
 * table, listKeyGenStats renders them as a text table, and resetKeyGenStats clears them. The
 * singleton is assigned before registration, so get() still returns it if registration fails.
 */
package br.com.meldaria.jape.core;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class DatabaseStats extends StandardMBean implements DatabaseStatsMBean {
	private Map<String, KeyGenStats> mKeyGenStats = new HashMap<>();
	private static DatabaseStats singleton;

	static {
		try {
			singleton = new DatabaseStats();
		    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		    ObjectName oName = new ObjectName("DatabaseStats:type=General");
		    mbs.registerMBean(singleton, oName);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("DatabaseStats failed mbean registry");
		}
	}

	private DatabaseStats() {
		// false registers it as a standard MBean, not an MXBean.
		super(DatabaseStatsMBean.class, false);
	}
	
	public void regKeyGenCall(String tableName, long time) {
		synchronized (mKeyGenStats) {
			KeyGenStats ks = mKeyGenStats.get(tableName);
			if (ks == null) {
				// The first call for a table creates its entry; later calls only add to it.
				mKeyGenStats.put(tableName, ks = new KeyGenStats());
				ks.tname = tableName;
			}
			ks.calls++;
			ks.totalTime+=time;
		}
	}
	
	public static DatabaseStats get() {
		return singleton;
	}
	
	private static class KeyGenStats {
		private long calls;
		private long totalTime;
		private String tname;
	}

	@Override
	public String listKeyGenStats(String table) {
		List<KeyGenStats> l = new ArrayList<>(mKeyGenStats.values());
		Collections.sort(l, new Comparator<KeyGenStats>() {
			@Override
			public int compare(KeyGenStats o1, KeyGenStats o2) {
				// Orders entries by total time, highest first.
				return (int)(o2.totalTime - o1.totalTime);
			}
		});
		
		StringBuffer buf = new StringBuffer();
		buf.append("TableName | calls | avg_time (ms)\n");
		for (KeyGenStats ks: l) {
			// The average uses integer division: 3 calls totalling 10 show 3.
			buf.append(ks.tname).append(" | ").append(ks.calls).append(" | ").append(ks.totalTime / ks.calls).append(" (ms)").append('\n');
		}
		
		return buf.toString();
	}

	@Override
	public void resetKeyGenStats() {
		synchronized (mKeyGenStats) {
			mKeyGenStats.clear();
		}
	}
}
