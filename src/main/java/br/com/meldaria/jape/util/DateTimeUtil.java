package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Classe utilitária para controle de timestamp na base de dados. 
 *
 */
public class DateTimeUtil {
	/**
	 * Retorna o timestamp corrente da base de dados
	 * @param jdbc wrapper de acesso a base de dados
	 * @return a data e hora atual da base de dados, ou null se o param. for null
	 * @throws Exception erro de banco de dados
	 */
	public static Timestamp getCurrentDateTimeFromDB(JdbcWrapper jdbc) throws Exception{
		// A null wrapper gives null instead of an error; an empty result also gives null.
		if(jdbc == null){
			return null;
		}
		NativeSql sql = new NativeSql(jdbc);
		// dialeto 1: SQL Server
		if(1 == jdbc.getDialect()){
			sql.appendSql("SELECT GETDATE()");
		}else{
			sql.appendSql("SELECT SYSDATE FROM DUAL");
		}
		ResultSet rs = sql.executeQuery();
		if(rs.next()){
			return rs.getTimestamp(1);
		}
		return null;
	}
}
