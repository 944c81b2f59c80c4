package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.ConnectionProxy;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Esta classe abstrai obtacao da conexao. Dado que a sessao tem o contexto de connection,
 * quando esse muda com o uso do contexto de instancias, essa informacao do contexto eh obtida
 * aqui, trocado o nome do DS conforme o contexto atual e retornada a connection correta para
 * o contexto da instancia
 */
public class DataSourceWrapper implements DataSource, DataSourceInfo {
	private final static Logger LOGGER = Logger.getLogger(DataSourceWrapper.class.getName());

	private Map<String, DataSource> dataSourcesByName = Collections.synchronizedMap(new HashMap<String, DataSource>());
	private String originalDSName;

	private static Map<String, Boolean> dumpNoManagedConnection = Collections.synchronizedMap(new HashMap<String, Boolean>());
	private static String dumpPath;
	static {
		// preferir o diretorio de log do jboss, senao dumpar no home do usuario
		String path = StringUtils.getEmptyAsNull(System.getProperty("jboss.server.log.dir"));
		if(path == null){
			path = StringUtils.getEmptyAsNull(System.getProperty("user.home"));
		}
		// With neither property set, the directory is resolved against the working directory.
		if(path == null) path = "";
		File f = new File(path, "connectionUsageDumps");
		try{
			if(!f.exists()) f.mkdirs();
		}catch (Exception e) {}
		dumpPath = f.getAbsolutePath();
	}

	public DataSourceWrapper(String name) throws NamingException {
		this.originalDSName = name;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return getDS().getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		getDS().setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		getDS().setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return getDS().getLoginTimeout();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return getDS().isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return getDS().unwrap(iface);
	}

	@Override
	public Connection getConnection() throws SQLException {
		try{
			Connection c = getDS().getConnection();
			turnOnDump();
			return c;
		}catch (Exception e) {
			// Runs before the retry, so the dump reflects connection usage at the moment of the
			// failure.
			handleNoManagedConnections(e);
			//Em caso de erro ao pegar uma conexão, renova a referencia ao dataSource e tenta novamente
			return refreshDatasourceReference().getConnection();
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		try{
			Connection c = getDS().getConnection(username, password);
			turnOnDump();
			return c;
		}catch (Exception e) {
			handleNoManagedConnections(e);
			//Em caso de erro ao pegar uma conexão, renova a referencia ao dataSource e tenta novamente
			return refreshDatasourceReference().getConnection(username, password);
		}
	}
	
	/**Método que remove a referencia ao datasource atual e o busca novamente.
	 * @return Referencia do DataSource obtida novamente
	 */
	private DataSource refreshDatasourceReference(){
		String dsName = translateName();
		// Only the entry for the name translated in the current session is dropped; other contexts
		// keep their cached delegates.
		dataSourcesByName.remove(dsName);
		
		return getDS();
	}
	
	private boolean isNoManagedConnections(Throwable e) {
		return isNoManagedConnections(e, new HashSet<Throwable>());
	}
	
	/**
	 * The visited set stops the cause walk on a cycle of causes, which would otherwise recurse
	 * forever.
	 */
	private boolean isNoManagedConnections(Throwable e, HashSet<Throwable> verified) {
		if(verified.contains(e)) return false;
		verified.add(e);
		
		String msg = e.getMessage();
		// Matches the pool-exhausted message either by its text or by its code, so both message
		// forms are recognised.
		if(msg != null && (msg.contains("No ManagedConnections available") || msg.contains("IJ000655"))) return true;
		return e.getCause() == null ? false : isNoManagedConnections(e.getCause(), verified);
	}
	
	private void handleNoManagedConnections(Exception e) {
		if(dumpIsOn() && isNoManagedConnections(e)){
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String ts = sd.format(new Date());
			File fileDump = new File(dumpPath, "dumpNoManagedConnections-" + ts);
			OutputStream out = null;
			try{
				String dump = ConnectionProxy.dumpConnectionUsage();
				out = new FileOutputStream(fileDump);
				out.write(dump.getBytes());
				out.flush();
				// Dumping is switched off after one successful dump per data source name and
				// switched on again by the next successful getConnection, so an exhausted pool
				// writes one file instead of one per failed request.
				turnOffDump();
			}catch (Exception writeFileException) {
				System.out.println("---- Impossível escrever o dump de No Managed Connections ----");
				writeFileException.printStackTrace();
			}finally {
				if(out != null){
					try{
						out.close();
					}catch (IOException ioe) { }
				}
			}
		}
	}
	
	private void turnOnDump(){
		dumpNoManagedConnection.put(translateName(), true);
	}
	
	private void turnOffDump(){
		dumpNoManagedConnection.put(translateName(), false);
	}
	
	private boolean dumpIsOn(){
		String dsName = translateName();
		// A name never seen before counts as on, so the first failure on a data source can still
		// produce a dump.
		return !dumpNoManagedConnection.containsKey(dsName) || dumpNoManagedConnection.get(dsName);
	}

	@Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	    return null;
    }
	
	@Override
	public String getName() {
		return translateName();
	}

	/**
	 * The name depends on the current session, so one wrapper can serve different data sources in
	 * different instance contexts.
	 */
	private String translateName(){
		String dsName = originalDSName;
		if (JapeSession.hasCurrentSession()) {
			JapeSession.OpenProperties op = JapeSession.getCurrentSession().getOpenProperties();
			dsName = op.translateDataSourceName(dsName);
		}
		return dsName;
	}
	
	/**
	 * The cache is a synchronized map; a lookup failure is rethrown as
	 * IllegalStateException holding the naming error.
	 */
	private DataSource getDS(){
		String dsName = translateName();
		DataSource delegate = dataSourcesByName.get(dsName);
		if(delegate == null){
			try{
				delegate = (DataSource) InitialContext.doLookup(dsName);
				dataSourcesByName.put(dsName, delegate);
			}catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return delegate;
	}
}
