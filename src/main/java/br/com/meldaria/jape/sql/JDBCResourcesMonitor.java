/*
 * Watches JDBC statements and result sets whose owning thread has set a query timeout, and
 * forcibly closes any that stay registered past that timeout plus a tolerance. Callers register a
 * command before running it and unregister it afterwards; `startTasks` launches a scanner thread
 * that collects expired entries under `mutex` and passes them to `kill`. `kill` closes them on a
 * separate daemon thread. Each such closer records itself in `killerThreads` while closing, so a
 * second observer thread can interrupt any closer stuck longer than the kill wait.
 */
package br.com.meldaria.jape.sql;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;



public class JDBCResourcesMonitor {

	/**
	 * Periodic scanner thread; `endTasks` interrupts and clears only this one, so the killers
	 * observer keeps running.
	 */
	private static Thread monitorTask;
	private static Thread killersMonitorTask;

	/**
	 * Keyed by thread id plus name, so each thread holds at most one command; a second
	 * registration from the same thread replaces the first.
	 */
	private static Map<String, RunningCommand> runningCommands = new HashMap<String, RunningCommand>();
	private static Object mutex = new Object();

	/**
	 * These values are read once at class load, in milliseconds; a non-numeric property makes
	 * `Long.valueOf` throw and class initialization fail.
	 */
	private static long TIMEOUT_TOLERANCE = Long.valueOf(System.getProperty("jape.jdbc.monitor.timeout.tolerance", "10000"));
	private static long KILL_THREAD_WAIT = Long.valueOf(System.getProperty("jape.jdbc.monitor.kill.thread.wait", "20000"));
	private static long MONITOR_SCANNING_INTERVAL = Long.valueOf(System.getProperty("jape.jdbc.monitor.scanning.interval", "60000"));
	/**
	 * When nonzero, this value replaces every command's own timeout in the scanner's expiry check.
	 */
	private static long TEST_PORPOUSE_TIMEOUT = Long.valueOf(System.getProperty("jape.jdbc.monitor.test.timeout", "0"));

	private static int killCounter;

	private static interface RunningCommand {
		public int getTimeout();

		public void close();

		public String dump();

		public long getRunningSince();

		public boolean closeWasCalled();

		public Thread getOwner();

		public String getSQL();

		public Map getParams();

		public String getType();
	}

	/**
	 * Killer thread id to start time, guarded by its own monitor rather than `mutex`, so closing
	 * never contends with registration.
	 */
	private static Map<Long, KillerThread> killerThreads = new HashMap<Long, KillerThread>();

	public static void startTasks() {
		if (Boolean.valueOf(System.getProperty("jape.jdbc.monitor.enabled", "true"))) {
			monitorTask = new Thread(new Monitor());
			monitorTask.setDaemon(true);
			monitorTask.setName("JAPE JDBC ResourcesMonitor");
			monitorTask.start();

			killersMonitorTask = new Thread(new KillersMonitor());
			killersMonitorTask.setDaemon(true);
			killersMonitorTask.setName("JAPE JDBC ResourcesMonitor Killers observer");
			killersMonitorTask.start();
		}
	}

	public static void endTasks() {
		if (monitorTask != null) {
			monitorTask.interrupt();
			monitorTask = null;
		}
	}

	private static String buildOwnerID(Thread t) {
		return t.getId() + ":" + t.getName();
	}

	private static void log(String msg) {
		System.out.println("[JDBCResourcesMonitor] " + msg);
	}

	/**
	 * Records the statement for the calling thread, but only if its query timeout is positive; a
	 * zero timeout or a driver error leaves it untracked.
	 */
	public static void registryRunningStatement(Statement stm, String sql, Map params) {
		synchronized (mutex) {
			RunningStatement rs = new RunningStatement();
			rs.owner = Thread.currentThread();
			rs.runningSince = System.currentTimeMillis();
			rs.stm = stm;
			rs.sql = sql;
			rs.params = params;
			try {
				// `getQueryTimeout` is in seconds; for example, 30 becomes 30000 ms.
				rs.timeout = stm.getQueryTimeout() * 1000;
			} catch (Exception e) {
			}

			if (rs.timeout > 0) {
				runningCommands.put(buildOwnerID(rs.owner), rs);
			}
			mutex.notifyAll();
		}
	}

	/**
	 * Returns null rather than an empty string when nothing is tracked; entries are separated by a
	 * dashed line, with none after the last.
	 */
	public static String dumpRunningCommands() {
		synchronized (mutex) {
			if (runningCommands.isEmpty()) {
				return null;
			}
			StringBuffer buf = new StringBuffer();
			Iterator<Map.Entry<String, RunningCommand>> ite = runningCommands.entrySet().iterator();
			while (ite.hasNext()) {
				buf.append(ite.next().getValue().dump());
				if (ite.hasNext()) {
					buf.append("\n----------------------------------------------------------------------");
				}
			}
			return buf.toString();
		}
	}

	public static void registryRunningResultSet(ResultSet rset, String sql, Map params) {
		synchronized (mutex) {
			RunningResultSet rr = new RunningResultSet();
			rr.owner = Thread.currentThread();
			rr.rset = rset;
			rr.sql = sql;
			rr.params = params;
			rr.runningSince = System.currentTimeMillis();
			try {
				// The timeout comes from the statement that produced the result set; a null
				// statement leaves the timeout at 0, so nothing is registered.
				Statement stm = rset.getStatement();
				if (stm != null) {
					rr.timeout = stm.getQueryTimeout() * 1000;
				}
			} catch (Exception e) {
			}

			if (rr.timeout > 0) {
				runningCommands.put(buildOwnerID(rr.owner), rr);
			}
			mutex.notifyAll();
		}
	}

	/**
	 * Removes whatever the current thread registered, whichever of the two kinds it was; it does
	 * nothing if there is no entry.
	 */
	public static void unregistryRunningCommand() {
		synchronized (mutex) {
			runningCommands.remove(buildOwnerID(Thread.currentThread()));
		}
	}

	/**
	 * Kills the command registered by another thread on demand. The entry is taken out under the
	 * lock, but the closing happens after the lock is released. A command already closed is left
	 * in the map untouched.
	 */
	public static void killRunningCommands(Thread owner) {
		try {
			Collection<RunningCommand> toDieList = null;
			synchronized (mutex) {
				String id = buildOwnerID(owner);
				RunningCommand rc = runningCommands.get(id);
				if (rc != null) {
					if (!rc.closeWasCalled()) {
						toDieList = new ArrayList<RunningCommand>();
						toDieList.add(rc);
						runningCommands.remove(id);
					}
				}
			}
			if (toDieList != null) {
				kill(toDieList, false);
			}
		} catch (Exception e) {
			// Wraps any failure from starting the killer in an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns at once after starting one daemon thread that closes every listed command in turn;
	 * an empty list starts no thread.
	 */
	private static void kill(final Collection<RunningCommand> toDieList, final boolean calledByScanner) throws Exception {
		if (!toDieList.isEmpty()) {
			final Thread caller = Thread.currentThread();
			Thread killer = new Thread(new Runnable() {
				public void run() {
					boolean traceClosing = Boolean.getBoolean("jape.trace.resultset.closing");
					Iterator<RunningCommand> ite = toDieList.iterator();
					while (ite.hasNext()) {
						RunningCommand rc = ite.next();

						long runningTime = System.currentTimeMillis() - rc.getRunningSince();

						log("Closing JDBC command [scanner=" + calledByScanner + ", runningTime=" + runningTime + ", timeout=" + rc.getTimeout() + "]");
						log(rc.getSQL());
						if (traceClosing) {
							dump(caller);
						}
						try {
							// Registering before `close` lets KillersMonitor interrupt this thread
							// if the driver blocks. The `finally` block deregisters it even when
							// `close` throws.
							monitorThis(true);
							rc.close();
						} catch (Exception ignored) {
						} finally {
							monitorThis(false);
						}
					}
				}

				// Adds or removes the current killer in `killerThreads`. `notifyAll` wakes
				// KillersMonitor when it is waiting on an empty map.
				private void monitorThis(boolean add) {
					synchronized (killerThreads) {
						if (add) {
							killerThreads.put(Thread.currentThread().getId(), new KillerThread(System.currentTimeMillis(), Thread.currentThread()));
						} else {
							killerThreads.remove(Thread.currentThread().getId());
						}
						killerThreads.notifyAll();
					}
				}

				// Prints the stack of the thread that requested the kill at the moment the killer
				// runs, not at request time.
				private void dump(Thread caller) {
					System.out.println("--------ResultSet close owner---->>>>");
					System.out.println("Thread " + caller.getName() + " closing ResultSet");
					StackTraceElement[] vst = caller.getStackTrace();
					for (StackTraceElement ste : vst) {
						System.out.println(ste.toString());
					}
					System.out.println("--------ResultSet close owner----<<<<");
				}

			});
			killer.setName("JDBC command killer #" + (killCounter++));
			killer.setDaemon(true);
			killer.start();
		}
	}

	private static class KillerThread {
		private long runningSince;
		private Thread t;

		public KillerThread(long runningSince, Thread t) {
			this.runningSince = runningSince;
			this.t = t;
		}
	}

	/**
	 * Reads the owner thread's stack live, so it shows where the owner is now rather than where it
	 * registered. The elapsed time is computed at dump time.
	 */
	private static String dumpCommand(RunningCommand rc) {
		StringBuilder buf = new StringBuilder();
		buf.append("thread-id: ").append(rc.getOwner().getId()).append(" [" + rc.getOwner().getName() + "]");
		buf.append("\ntimeout: ").append(rc.getTimeout());
		buf.append("\ntype: ").append("statement");
		buf.append("\ncloseCalled: ").append(rc.closeWasCalled());
		buf.append("\ncurrent Stack: ");
		StackTraceElement stackElement[] = rc.getOwner().getStackTrace();
		for (int i = 0; i < stackElement.length; ++i) {
			buf.append("\n\t").append(stackElement[i].toString());
		}
		buf.append('\r').append('\n');
		buf.append("tempo em execucao (ms): ").append(System.currentTimeMillis() - rc.getRunningSince());
		buf.append('\r').append('\n');
		buf.append("query:");
		buf.append('\r').append('\n');
		buf.append(rc.getSQL());
		buf.append('\r').append('\n');
		buf.append("params: ");
		buf.append('\r').append('\n');
		if (rc.getParams() != null) {
			Iterator ite = rc.getParams().entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) ite.next();
				buf.append(entry.getKey()).append(" = ").append(entry.getValue());
				buf.append('\r').append('\n');
			}
		}
		return buf.toString();
	}

	/**
	 * Tracks a registered Statement; its `close` first cancels the running query, then closes the
	 * statement.
	 */
	private static class RunningStatement implements RunningCommand {
		private Statement stm;
		private Thread owner;
		private long runningSince;
		private String sql;
		private Map params;
		private int timeout;
		private boolean closeCalled;

		/**
		 * The flag is set before the driver calls. Each call has its own catch, so a failing
		 * `cancel` still lets `close` be attempted.
		 */
		public void close() {
			closeCalled = true;
			try {
				stm.cancel();
			} catch (Exception e) {
			}
			try {
				stm.close();
			} catch (Exception e) {
			}
		}

		public String dump() {
			return dumpCommand(this);
		}

		public int getTimeout() {
			return timeout;
		}

		public long getRunningSince() {
			return runningSince;
		}

		public boolean closeWasCalled() {
			return closeCalled;
		}

		public Thread getOwner() {
			return owner;
		}

		public Map getParams() {
			return params;
		}

		public String getSQL() {
			return sql;
		}

		public String getType() {
			return "Statement";
		}
	}

	/**
	 * Tracks a registered ResultSet; closing it closes only the result set, without cancelling its
	 * statement.
	 */
	public static class RunningResultSet implements RunningCommand {
		private ResultSet rset;
		private Thread owner;
		private long runningSince;
		private int timeout;
		private String sql;
		private Map params;
		private boolean closeCalled;

		public void close() {
			try {
				closeCalled = true;
				rset.close();
			} catch (Exception e) {
			}
		}

		public String dump() {
			return dumpCommand(this);
		}

		public int getTimeout() {
			return timeout;
		}

		public long getRunningSince() {
			return runningSince;
		}

		public boolean closeWasCalled() {
			return closeCalled;
		}

		public Thread getOwner() {
			return owner;
		}

		public Map getParams() {
			return params;
		}

		public String getSQL() {
			return sql;
		}

		public String getType() {
			return "ResultSet";
		}
	}

	/**
	 * Polls every 500 ms while any killer is closing, and waits without polling while none is.
	 * Interrupting this thread ends the loop through `InterruptedException`, and it logs that it
	 * is stopping.
	 */
	private static class KillersMonitor implements Runnable {
		public void run() {
			log("Iniciando tarefa " + KillersMonitor.class.getName() + " ...");
			try {
				while (!Thread.currentThread().isInterrupted()) {
					synchronized (killerThreads) {
						// A loop rather than a single `if`, so a wake-up that leaves the map empty
						// just waits again.
						while (killerThreads.isEmpty()) {
							killerThreads.wait();
						}
						long now = System.currentTimeMillis();
						Iterator<KillerThread> ite = killerThreads.values().iterator();
						while (ite.hasNext()) {
							KillerThread kt = ite.next();
							// interrupt only killers that have been closing for longer than the allowed wait
							if ((kt.runningSince + KILL_THREAD_WAIT) < now) {
								try {
									log("Interrupting killer thread '" + kt.t.getName() + "'");
									kt.t.interrupt();
								} catch (Exception ignored) {
								}
								ite.remove();
							}
						}
					}
					// The sleep happens outside the `killerThreads` lock so killers can register
					// and deregister meanwhile.
					Thread.sleep(500);
				}
			} catch (Exception e) {
				log("Parando tarefa " + KillersMonitor.class.getName() + " ...");
			}
		}

	}

	/**
	 * Every scanning interval, takes expired commands out of the map under `mutex`, then kills
	 * them after releasing the lock. An interrupt during the sleep ends the thread.
	 */
	private static class Monitor implements Runnable {
		public void run() {
			log("Iniciando tarefa " + Monitor.class.getName() + " ...");
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(MONITOR_SCANNING_INTERVAL);
					Collection<RunningCommand> toDieList = new ArrayList<RunningCommand>();
					synchronized (mutex) {
						long now = System.currentTimeMillis();
						Iterator ite = runningCommands.entrySet().iterator();
						while (ite.hasNext()) {
							Map.Entry entry = (Map.Entry) ite.next();
							RunningCommand rc = (RunningCommand) entry.getValue();
							if (rc.getTimeout() > 0) {
								if (!rc.closeWasCalled()) {
									long timeoutToUse = TEST_PORPOUSE_TIMEOUT;
									if (timeoutToUse == 0) {
										timeoutToUse = rc.getTimeout();
									}
									// With the defaults, a 30-second query timeout started at time
									// T expires only when T + 30000 + 10000 < now. It is therefore
									// killed at the first scan after about 40 seconds, which can
									// be up to 60 seconds later.
									if (rc.getRunningSince() + timeoutToUse + TIMEOUT_TOLERANCE < now) {
										ite.remove();
										toDieList.add(rc);
									}
								}
							}
						}
					}

					// Called with an empty list when nothing expired, in which case `kill` starts
					// no thread.
					kill(toDieList, true);

				}
			} catch (Exception e) {
				log("Parando tarefa " + Monitor.class.getName() + " ...");
			}
		}
	}

}
