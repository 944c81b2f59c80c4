/*
 * Keeps a per-thread stack of named-value maps: pushNew links a new context over the current one,
 * restoreOld pops back to it, and getCurrent is null before any push.
 */
package br.com.meldaria.jape.dao;

import java.util.HashMap;
import java.util.Map;

public class StatementContext {
	private static ThreadLocal<StatementContext> current = new ThreadLocal<StatementContext>();
	private Map<String, Object> prop = new HashMap<String, Object>();
	private StatementContext oldOne;

	public void put(String name, Object o) {
		prop.put(name, o);
	}

	public Object get(String name) {
		return prop.get(name);
	}

	//
	// métodos estáticos

	public static StatementContext getCurrent() {
		return current.get();
	}

	public static void pushNew() {
		StatementContext newOne = new StatementContext();
		newOne.oldOne = current.get();
		current.set(newOne);
	}

	public static void restoreOld() {
		StatementContext cur = current.get();
		// Removing first leaves the thread empty when the popped context was the bottom one.
		current.remove(); //limpamos a atual
		if ((cur != null) && (cur.oldOne != null)) {
			current.set(cur.oldOne); //e jogamos a antiga atual de volta
		}
	}
}
