// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Quiet, null-safe closing of JDBC resources.
 */
public class JdbcUtils {

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ignored) {
			}
		}
	}

	public static void closeStatement(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException ignored) {
			}
		}
	}
}
