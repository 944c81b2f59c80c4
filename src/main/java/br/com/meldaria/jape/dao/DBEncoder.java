/*
 * Converts strings between the JVM and a database whose collation implies a legacy charset, found
 * once by asking the server for its collation. Only the collation in the static map gets a
 * charset; for any other collation, encode and decode return their input unchanged and isEncodable
 * is false.
 */
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DBEncoder {
    private String charSet;
    private static final Map collations = new HashMap();
    /**
     * Shared instance: the first connection passed to getInstance decides the charset for every
     * later caller, and later calls ignore the connection they pass.
     */
    private static DBEncoder encoder;

    static {
        collations.put("SQL_LATIN1_GENERAL_CP850_CI_AI", "cp850");
    }

    private DBEncoder(Connection conn) throws IllegalStateException {
        Statement st = null;

        try {
            st = conn.createStatement();

            // DATABASEPROPERTYEX and DB_NAME are SQL Server functions, so the query needs a SQL
            // Server connection; any failure becomes an IllegalStateException.
            ResultSet rs = st.executeQuery(
                    "SELECT CAST(DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') AS VARCHAR)");

            if (rs.next()) {
                String dbCollation = rs.getString(1);

                // Upper-casing makes the lookup ignore the case of the returned collation name.
                this.charSet = ((String)collations.get(dbCollation.toUpperCase()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Erro ao instanciar encoder para a collation do banco de dados",
                e);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static DBEncoder getInstance(Connection conn) {
        if (encoder == null) {
            encoder = new DBEncoder(conn);
        }

        return encoder;
    }

    public String encode(String stringToBeEncoded) throws Exception {
        if ((stringToBeEncoded == null) || (this.charSet == null)) {
            return stringToBeEncoded;
        } else {
            // Reinterprets the ISO-8859-1 bytes of the string in the collation charset.
            return new String(stringToBeEncoded.getBytes("ISO-8859-1"), this.charSet);
        }
    }

    public String decode(String stringToBeEncoded) throws Exception {
        if ((stringToBeEncoded == null) || (this.charSet == null)) {
            return stringToBeEncoded;
        } else {
            // Inverse of encode.
            return new String(stringToBeEncoded.getBytes(this.charSet),
                "ISO-8859-1");
        }
    }

    public boolean isEncodable() {
        return this.charSet != null;
    }
}
