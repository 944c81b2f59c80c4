/*
 * Sets SQL NULL on a PreparedStatement parameter through a setter chosen by type name. The setter
 * table is built once in a static block and maps only TYPE_STRING to setString.
 */
package br.com.meldaria.jape.util;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

public class NullParameter implements Serializable{
	public static final String TYPE_STRING = "String";

	private static Map setters;
	static{
		try {

			setters = new HashMap();
			setters.put(TYPE_STRING, PreparedStatement.class.getMethod("setString", new Class[] {int.class, String.class}));
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException("Erro ao inicializar classe NullParameter");
			error.initCause(e);
			// Failing to find the setter fails class initialization, with the cause attached.
			throw error;
		}

	}

	private String type;
	private int sqlType;
	public NullParameter(String type){
		this.type = type;
	}
	public NullParameter(int sqlType){
		this.sqlType = sqlType;
	}
	public int getSQLType() {
		return sqlType;
	}
	public void setOnPreprare(PreparedStatement pstm, int index) throws Exception{
		// An instance made with the int constructor has no type name, so this lookup misses and
		// the call throws IllegalArgumentException.
		Method  m = (Method) setters.get(type);
		if(m == null)
			throw new IllegalArgumentException("Não existe setter para este tipo: " + type);
		// The null varargs element makes the call setString(index, null).
		m.invoke(pstm, new Integer(index), (Object[])null);
	}
}
