/*
 * Describes one data source and reads its database metadata lazily, on the first getter that needs
 * it, using either the caller's connection or one it opens and closes itself. The vendor name
 * picks a numeric dialect, and for dialect 1 a collation query sets the case- and
 * accent-insensitive flag; the user name, the lower-cased vendor and the major version are cached
 * alongside. getDatabaseVersion and getDbName read the cache without fetching, so they return 0
 * and null until another getter has run.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

public class DataSourceDescriptor implements Serializable {
	private DataSource dataSource;
	private Integer dialect;
	private int databaseVersion;
	private String databaseVendor;
	private String databaseUserName;
	private String jndiName;
	private int defaultDialect;
	private boolean metadataFetched;
	private boolean isCaseInsensitiveAccentInsensitive;
	
	public DataSourceDescriptor(DataSource dataSource, String jndiName) {
		// -1 means no default dialect, so an unrecognized vendor makes fetchMetadata throw.
		this(dataSource, jndiName, -1);
	}
	
	public DataSourceDescriptor(DataSource dataSource, String jndiName, 
			int defDialect) {
		this.dataSource = dataSource;
		this.jndiName = jndiName;
		this.defaultDialect = defDialect;
		this.isCaseInsensitiveAccentInsensitive = false;
	}
	public DataSource getDataSource() {
		return dataSource;
	}

	public int getDatabaseVersion() throws Exception {
		return databaseVersion;
	}

	public int getDialect() throws Exception {
		// Passing null lets fetchMetadata open its own connection through JapeSession when nothing
		// is cached yet.
		return getDialect(null);
	}

	public int getDialect(Connection c) throws Exception {
		if (!metadataFetched)
			fetchMetadata(c);
		return dialect;
	}
	
	public String getDatabaseVendor() throws Exception {
		return getDatabaseVendor(null);
	}

	public String getDatabaseVendor(Connection c) throws Exception {
		if (!metadataFetched)
			fetchMetadata(c);		
		return databaseVendor;
	}

	public boolean getCaseInsensitiveAccentInsensitive(Connection c) throws Exception{
		if (!metadataFetched){
			fetchMetadata(c);
		}
		return this.isCaseInsensitiveAccentInsensitive;
	}
	
	private void fetchMetadata(Connection c) throws Exception{
		if (metadataFetched)
			return;
		// Only a connection opened here is closed in the finally block; a caller's connection
		// stays open.
		boolean closeConn = true;
		try {
			if (c == null){
				c = JapeSession.openJDBCConnection(jndiName, dataSource);
			} else {
				closeConn = false;
			}
			DatabaseMetaData md = c.getMetaData();
			String dbVendor = md.getDatabaseProductName().toUpperCase();
			
			// The vendor name is matched on substrings: Oracle and MySQL give dialect 0 (MySQL runs
			// on the Oracle path with a "mysql" vendor) and SQL Server gives 1; any other vendor
			// needs a default dialect of 0 or more, otherwise this throws.
			if (dbVendor.indexOf("ORACLE") > -1 || dbVendor.indexOf("MYSQL") > -1){
				dialect = new Integer(0);
			} else if (dbVendor.indexOf("SQL SERVER") > -1) {
				dialect = new Integer(1);
			} else if(defaultDialect > -1){
				dialect = new Integer(defaultDialect);
			} else {
				throw new IllegalArgumentException(
					"Banco de dados n\u00e3o suportado pelo JAPE: "
							+ md.getDatabaseProductName());
			}
			
			/*
			 * Se o banco for microsoft, verificar se possui collation case
			 * insensitive e accent insensitive
			 * */
			if(dialect.intValue() == 1){
				ResultSet rsDBEncod = null;
				try{
					// In LIKE the underscore matches any single character, so any collation
					// containing CI, one character, then AI sets the flag.
					PreparedStatement sql = c.prepareStatement("SELECT 1 WHERE CAST(DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') AS VARCHAR) LIKE '%CI_AI%'");
					rsDBEncod = sql.executeQuery();
					this.isCaseInsensitiveAccentInsensitive = rsDBEncod.next();
				} finally{
					if (rsDBEncod != null){
						rsDBEncod.close();
					}
				}
			}
			
			databaseUserName =  md.getUserName();
			// Stored lower-cased; for example, "Microsoft SQL Server" becomes "microsoft sql
			// server", which is what getDbName returns.
			databaseVendor = md.getDatabaseProductName().toLowerCase();
			databaseVersion = md.getDatabaseMajorVersion();			
			
			// Reached only when every step succeeded; if anything throws, the flag stays false and
			// the next getter fetches again.
			metadataFetched = true;
		} finally {
			if (closeConn && (c != null)){
				try {
					c.close();	
				} catch (Exception e) {
				}
			}
		}
		metadataFetched = true;
	}
	
	public String getJndiName(){
		return jndiName;
	}
	
	public String getDbName() {
		return this.databaseVendor;
	}

	public String getDatabaseUserName() throws Exception {		
		return getDatabaseUserName(null);
	}

	public static boolean isDefaultDs(final String dsName){
		if(dsName == null){
			return true;
		}
		// Only the part after the first slash is compared. Null, "MGEDS" and "java:/mgeds" count
		// as default, but "a/b/MGEDS" does not, because "b/MGEDS" is what gets compared.
		int idx = dsName.indexOf("/");
		if(idx == -1){
			return "MGEDS".equals(dsName.toUpperCase());	
		}
		else{
			return "MGEDS".equals(dsName.substring(idx+1, dsName.length()).toUpperCase());
		}
	}
	
	public String getDatabaseUserName(Connection c) throws Exception {		
		if (!metadataFetched)
			this.fetchMetadata(c);		
		return this.databaseUserName;
	}
}
