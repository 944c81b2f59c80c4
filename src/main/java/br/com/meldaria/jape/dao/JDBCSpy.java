/*
 * Logs each SQL call with its time, parameters and call stack while a MonitorInfo is registered
 * for the current thread. Child threads inherit it through InheritableThreadLocal. Callers
 * register a monitor, check isMonitoring, call logSql per statement, and end with
 * unregistryMonitor or clearCtx. Output goes either to two temp-dir files per session or to two
 * dated files per user under the home folder. removeLogFiles deletes the session files.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.util.JapeSessionContext;

import com.meldaria.util.ResourceLock;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class JDBCSpy {
	
	public static class MonitorInfo implements Serializable{

		private String sessionID;
		private long callSequence;
		private boolean active = true;
		private boolean useUnifiedFileByUser;
		private int userId;
		
		public MonitorInfo(String id){
			// A userId of -1 with unified mode off selects the per-session temp files.
			this(id, -1, false);
		}

		public MonitorInfo(String id, int userId, boolean useUnifiedFileByUser) {
			sessionID = id;
			this.useUnifiedFileByUser = useUnifiedFileByUser;
			this.userId = userId;
			// The sequence starts at the current time in milliseconds in unified mode, and at 1
			// otherwise. It tags matching entries in the SQL and stack files.
			this.callSequence = (useUnifiedFileByUser) ? System.currentTimeMillis() : 1;
		}		
		
		
		public void setActive(boolean active) {
			this.active = active;
		}
		
		public boolean isActive() {
			return active;
		}		
		
	}
	
	private static ThreadLocal sessionMonitors = new InheritableThreadLocal();
	
	private static void writeLn(String s, StringBuffer buf){
		buf.append(s).append("\r\n");
	}
	
	private static String buildStackInfo(Exception e){
		StackTraceElement[] stackElement = e.getStackTrace();
		StringBuffer stackBuf = new StringBuffer();
		for (int i = 0; i < stackElement.length; i++) {
			stackBuf.append("\r\n").append(stackElement[i].toString()); 
		}
		return stackBuf.toString();
		
	}
	
	public static void logSql(String sql, long timeToExecute, Map params, String errorMsg) throws Exception{
		ResourceLock.LockHandle hnd = null;
		try {
			MonitorInfo mi = (MonitorInfo) sessionMonitors.get();			
			// The lock name is the class name plus the session ID. Threads sharing one MonitorInfo
			// therefore write in turn, so entries don't interleave and no sequence number is used
			// twice.
			hnd = ResourceLock.getLock(JDBCSpy.class.getName() + mi.sessionID);
			if (mi.useUnifiedFileByUser) {
				// grava o log em um arquivo só por usuário (com 2 arquivos por usuário: um para o sql e outro para as pilhas)
				String strDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
				// The date is in the name, so a new pair of files starts each day. For example,
				// userId 42 gives sw-sqlmon-sql-42-<yyyyMMdd>.log.
				String sqlFileName = "sw-sqlmon-sql-" + mi.userId +  "-" + strDate + ".log";
				String stackFileName = "sw-sqlmon-stack-" + mi.userId +  "-" + strDate + ".log";
				
				File folder = new File(System.getProperty("user.home"), "sw-logs/sqlmon");
					
				if (!folder.exists()) {
					folder.mkdirs();
				}
				
				File sqlFile = new File(folder, sqlFileName);
				if (!sqlFile.exists()) {
					sqlFile.createNewFile();
				}

				File stackFile = new File(folder, stackFileName);
				if (!stackFile.exists()) {
					stackFile.createNewFile();
				}
				
				writeLogToFiles(sqlFile, stackFile, timeToExecute, errorMsg, sql, mi, params);
			} else {
				// grava o log em dois arquivos exclusivos para a sessão do usuário onde o monitoramento foi iniciado (sql e stack)
				String tempFolder = System.getProperty("java.io.tmpdir");
				File sqlFile = new File(tempFolder, mi.sessionID + "_sql" + ".log");
				File stackFile = new File(tempFolder, mi.sessionID + "_stack" + ".log");

				// createNewFile does nothing when the file already exists, so later calls append
				// to the same files.
				sqlFile.createNewFile();
				stackFile.createNewFile();
				
				writeLogToFiles(sqlFile, stackFile, timeToExecute, errorMsg, sql, mi, params);
			}
			// The sequence advances only after both files are written. If writing throws, the next
			// call reuses the same ID.
			mi.callSequence++;				
		} finally {
			if (hnd != null)
				hnd.release();
		}
	}

	/**
	 * Each file gets a separator and an ##ID_n## header, which pairs a SQL entry with its stack
	 * entry. On error the SQL line is prefixed with "ERRO:" and the message goes to the stack
	 * file. Each writer is opened in append mode.
	 */
	private static void writeLogToFiles(File sqlFile, File stackFile,
			long timeToExecute, String errorMsg, String sql, MonitorInfo mi, Map params)
			throws Exception {
		//log do sql
		StringBuffer buf = new StringBuffer();
		FileWriter fw = new FileWriter(sqlFile, true);
		writeLn("-------------------------------------------------------------------------------------------------------", buf);
		writeLn("##ID_" + mi.callSequence + "## tempo: " + timeToExecute + " (ms)", buf);
		if (errorMsg == null)
			writeLn(sql, buf);
		else
			writeLn("ERRO: " + sql, buf);
		writeLn("Params:", buf);
		Iterator ite = params.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			writeLn( "  " + entry.getKey() + " = " + entry.getValue(), buf);
		}
		fw.write(buf.toString());
		fw.flush();
		fw.close();
		
		//log do stack
		buf = new StringBuffer();
		fw = new FileWriter(stackFile, true);
		writeLn("-------------------------------------------------------------------------------------------------------", buf);
		writeLn("##ID_" + mi.callSequence + "##", buf);
		if (errorMsg != null)
			writeLn("ERRO: " + errorMsg, buf);
		// The stack comes from an Exception created here, so its top frames are writeLogToFiles
		// and logSql, followed by the caller's frames.
		writeLn(buildStackInfo(new Exception()), buf);
		fw.write(buf.toString());
		fw.flush();
		fw.close();
	}
	
	/**
	 * Clears the session context and also removes this thread's monitor.
	 */
	public static void clearCtx() {
		JapeSessionContext.clear();
		unregistryMonitor();
	}

	/**
	 * Only the temp-dir session files and the session zip are removed. The per-user files are left
	 * in place, and failures are printed rather than thrown.
	 */
	public static void removeLogFiles(String sessionID) {
		try {
			String tempDir = System.getProperty("java.io.tmpdir");
			Collection files = new ArrayList();
			files.add(sessionID + "_sql.log");
			files.add(sessionID + "_stack.log");
			files.add(sessionID + ".zip");
			Iterator iterator = files.iterator();
			while(iterator.hasNext()){
				String fileName = (String) iterator.next();
				File file = new File(tempDir, fileName);
				if(file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void registryMonitor(MonitorInfo m) {
		sessionMonitors.set(m);
	}
	
	public static void unregistryMonitor() {
		sessionMonitors.remove();
	}
	
	/**
	 * A monitor that is registered but set inactive reports false.
	 */
	public static boolean isMonitoring() {
		MonitorInfo mi = (MonitorInfo) sessionMonitors.get();
		return (mi != null) && mi.isActive(); 
	}

}
