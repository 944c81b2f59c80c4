/*
 * Compiles keyed BeanShell script bodies into BSHScriptedMethod objects and runs them against
 * per-call variables. Scripts registered with addScript are compiled once, on the first eval,
 * inside a shared interpreter that first receives imports and date helper functions; later evals
 * reuse those methods. Before compiling, each body's $name references are rewritten into lookups
 * on the variables map, leaving string literals untouched. eval builds that map from an optional
 * SQL helper, the session context and the caller's locals. It then runs every script and collects
 * the non-void results by script key.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.util.JapeSessionContext;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultScriptEvaluer implements Serializable {

	private Interpreter mainInterpreter = new Interpreter();
	/**
	 * Compiled methods by script key, filled from scriptsBody during compile.
	 */
	private Map scriptMethods;
	private Map scriptsBody = new HashMap();
	/**
	 * Set only after a compile succeeds, so a failed compile is retried by the next eval; scripts
	 * added after a successful compile are never compiled.
	 */
	private boolean compiled;
	/**
	 * Fixes the generated method signature at compile time and decides how eval calls each method,
	 * so set it before the first eval.
	 */
	private boolean isVoidResult;

	public DefaultScriptEvaluer() {
		scriptMethods = new HashMap();
	}

	public void addScript(Object key, String text) {
		scriptsBody.put(key, text);
	}

	/**
	 * Variables are layered in order: "sql", then the ctx_ properties, then locals. A caller local
	 * with the same name therefore replaces either of the others.
	 */
	public Map eval(Map locals, EntityDAO dao) throws Exception {
		long start = System.currentTimeMillis();
		EasySQL easySQL = null;
		Map result = new HashMap();
		try {
			compile();
			Map localVars = new HashMap();
			if (dao != null) {
				easySQL = new EasySQL(dao.buildJdbcWrapper());
				// Queries through the script's sql helper are capped at 100 rows.
				easySQL.setMaxRows(100);
				localVars.put("sql", easySQL);
			}
			injectContext(localVars);
			if (locals != null)
				localVars.putAll(locals);
			String currentBody = null;
			try {
				Map.Entry entry;
				BSHScriptedMethod method;
				for (Iterator ite = scriptMethods.entrySet().iterator(); ite.hasNext();) {
					entry = (Map.Entry) ite.next();
					currentBody = (String) scriptsBody.get(entry.getKey());
					method = (BSHScriptedMethod) entry.getValue();
					if (isVoidResult)
						method.executeVoid(localVars);
					else
						result.put(entry.getKey(), method.execute(localVars));
				}

			} catch (Exception e) {
				// currentBody holds the script that was running when the failure happened, so the
				// message shows which one failed.
				PersistenceException error = new PersistenceException("Script inválido: " + currentBody);
				error.initCause(e);
				throw error;
			}
		} finally {
			// The SQL helper is closed and the elapsed time printed whether the scripts succeed or
			// fail.
			if (easySQL != null)
				easySQL.close();
			System.out.println("DefaultScriptEvaluer:" + (System.currentTimeMillis() - start) + " ms.");
		}
		return result;
	}

	/**
	 * Values set here live in the shared interpreter, so every compiled script sees them;
	 * interpreter errors surface as IllegalStateException.
	 */
	public void putSharedVariable(String name, Object value) {
		try {
			mainInterpreter.set(name, value);
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}

	public void setVoidResult(boolean isVoidResult) {
		this.isVoidResult = isVoidResult;
	}

	/**
	 * Wraps the parsed body in an anonymous BSHScriptedMethod evaluated by the shared interpreter.
	 * For example, "return $x * 2" becomes "return _var.get("x") * 2;" inside execute(Map _var).
	 */
	protected BSHScriptedMethod buildScriptedMethod(String body) throws Exception {
		StringBuffer buf = new StringBuffer();
		String methodSignature = isVoidResult ? "public void executeVoid(Map _var)" : "public Object execute(Map _var)";
		body = parseScript(body);
		buf.append("new BSHScriptedMethod(){\n");
		buf.append(methodSignature);
		buf.append("{\n").append(body);
		// An empty body makes charAt throw StringIndexOutOfBoundsException.
		char lastChar = body.charAt(body.length() - 1);
		if (lastChar != ';' && lastChar != '}') {
			buf.append(';');
		}
		buf.append("\n}\n}");
		return (BSHScriptedMethod) mainInterpreter.eval(buf.toString());
	}

	/**
	 * Synchronized so that concurrent first evals compile only once. A TargetError, raised by
	 * script code itself, is rethrown through its target; other evaluation errors are wrapped in a
	 * PersistenceException.
	 */
	protected synchronized void compile() throws Exception {
		if (!compiled) {
			try {
				injectBuildinCommands();
				prepareScriptedMethods();
				compiled = true;
			} catch (TargetError e) {
				PersistenceException.throwMe(e.getTarget());
			} catch (EvalError e) {
				PersistenceException error = new PersistenceException("Erro de avaliação de Script.");
				error.initCause(e);
				throw error;
			}
		}
	}

	/**
	 * Copies every session context property into vars with a "ctx_" prefix, so key user becomes
	 * ctx_user.
	 */
	protected void injectContext(Map vars) throws Exception {
		Map.Entry entry;
		for (Iterator ite = JapeSessionContext.getProperties().entrySet().iterator(); ite.hasNext(); vars.put("ctx_" + entry.getKey(), entry.getValue()))
			entry = (Map.Entry) ite.next();

	}

	/**
	 * Bodies are trimmed before building, so the last-character check sees code rather than
	 * whitespace.
	 */
	protected void prepareScriptedMethods() throws Exception {
		String body;
		Map.Entry entry;
		for (Iterator ite = scriptsBody.entrySet().iterator(); ite.hasNext(); scriptMethods.put(entry.getKey(), buildScriptedMethod(body.trim()))) {
			entry = (Map.Entry) ite.next();
			body = (String) entry.getValue();
		}

	}

	/**
	 * The imports make BSHScriptedMethod and the helper classes resolvable in the generated method
	 * code; each helper function returns a Timestamp.
	 */
	public void injectBuildinCommands() throws Exception {
		StringBuffer scriptBuf = new StringBuffer();
		scriptBuf.append("import ").append(BSHScriptedMethod.class.getName()).append(";\n");
		scriptBuf.append("import com.meldaria.util.*;\n");
		scriptBuf.append("import java.sql.*;\n");
		scriptBuf.append("getDate(){ return new Timestamp(TimeUtils.getToday());}\n");
		scriptBuf.append("getDateTime(){ return new Timestamp(System.currentTimeMillis());}\n");
		scriptBuf.append("toDate(String s){ return new Timestamp(TimeUtils.toDate(s));}\n");
		scriptBuf.append("addDay(Timestamp t, int q){ return new Timestamp(TimeUtils.add(t.getTime(),q,Calendar.DAY_OF_MONTH));}\n");
		mainInterpreter.eval(scriptBuf.toString());
	}

	/**
	 * String literals are swapped out for placeholders first, so a $ inside quotes isn't
	 * rewritten. Each $name then becomes _var.get("name"), and finally placeholders matching
	 * ${S<digits>} are restored from the saved map.
	 */
	private String parseScript(String s) {
		StringBuffer buf = new StringBuffer(s);
		Map strLiterals = StringUtils.removeTokens(buf, "''\"\"", "S");
		Matcher varsMatcher = Pattern.compile("\\$\\w+\\b", 34).matcher(buf.toString());
		String match;
		for (; varsMatcher.find(); StringUtils.replaceString(match, (new StringBuilder()).append("_var.get(\"").append(match.substring(1)).append("\")").toString(), buf, false))
			match = varsMatcher.group();

		Matcher m = Pattern.compile("\\$\\{S\\d+\\}", 34).matcher(buf.toString());
		for (; m.find(); StringUtils.replaceString(m.group(), (String) strLiterals.get(m.group()), buf, false));
		return buf.toString();
	}
}
