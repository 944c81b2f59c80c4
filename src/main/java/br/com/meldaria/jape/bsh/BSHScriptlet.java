/*
 * Compiles BeanShell source snippets into BSHMethod objects and runs them, organized as groups of
 * named domains that each hold scriptlets keyed by id. A single shared instance owns one
 * Interpreter and the group map. init must run before any domain call, since both stay null until
 * then. Each scriptlet's source is rewritten so every $name reads from the variable map, then
 * wrapped in an anonymous BSHMethod and evaluated once, on first use. ExecutionEnvironment
 * assembles the variables (SQL helper, row columns, caller locals, session context) and runs one
 * scriptlet or every scriptlet of its domain.
 */
package br.com.meldaria.jape.bsh;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Gerencia scriptlets BSH agrupados em domínios, compilando-os
 * em implementações de {@link BSHMethod} sob demanda.
 */
public class BSHScriptlet 
{
	/**
	 * Set by the constructor itself, so getSharedInstance returns the instance created there; that
	 * instance stays uninitialized until init is called.
	 */
	private static BSHScriptlet sharedInstance;
	
	/**
	 * Chooses which BSHMethod method a scriptlet is compiled to; any value other than VOID_RESULT
	 * compiles to execute, but ExecutionEnvironment hands back the value only for OBJECT_RESULT.
	 */
	public static final int VOID_RESULT   = 0; 
	public static final int OBJECT_RESULT = 1;
	
	private Interpreter mainInterpreter;
	/**
	 * Maps group id to a Map of domain name to Domain; it is created by init and also serves as
	 * the lock for group changes.
	 */
	private Map domainGroups;
	
	private BSHScriptlet()
	{
		super();
		sharedInstance = this;
	}

	public static synchronized BSHScriptlet getSharedInstance()
	{
		if (sharedInstance == null)
			new BSHScriptlet();
		return sharedInstance;
	}
	
	public void cleanAllGroups()
	{
		synchronized(domainGroups)
		{
			domainGroups.clear();
		}
	}
	
	/**
	 * Naming an unknown group or domain does nothing.
	 */
	public void cleanDomain(Object groupId, String domainName)
	{
		synchronized(domainGroups)
		{
			Map domains = (Map) domainGroups.get(groupId);
			if (domains != null)
				domains.remove(domainName);
		}
	}
	
	public void cleanGroup(Object groupId)
	{
		synchronized(domainGroups)
		{
			domainGroups.remove(groupId);
		}
	}

	/**
	 * Uses the fixed group key "BSHScriptlet.defaultDomain".
	 */
	public Domain getDomain(String name)
	{
		return getDomain("BSHScriptlet.defaultDomain", name);
	}
	
	/**
	 * Creates a missing group and domain on demand, so repeated calls with the same ids return the
	 * same Domain instance.
	 */
	public Domain getDomain(String groupId, String name)
	{
		synchronized(domainGroups)
		{
			Map group = (Map) domainGroups.get(groupId);
			if (group == null)
			{
				group = new HashMap();
				domainGroups.put(groupId, group);
			}
			Domain domain = (Domain) group.get(name);
			if (domain == null)
			{
				domain = new Domain(name);
				group.put(name, domain);
			}
			return domain;
		}
	}
	
	/**
	 * Returns a copy of the keys, so later changes to the groups do not show in it.
	 */
	public Collection getDomainGroups()
	{
		return new ArrayList(domainGroups.keySet());
	}

	public Collection getDomainsByGroup(String groupName)
	{
		// An unknown group yields an empty list rather than null.
		Map domains = (Map) domainGroups.get(groupName);
		Collection result = null;
		if (domains != null)
			result = new ArrayList(domains.keySet());
		else
			result = new ArrayList();
		return result;
	}
	
	public static void main(String[] args)
	{
		
		try
		{
			BSHScriptlet b = BSHScriptlet.getSharedInstance();
			b.init();
			Domain d = b.getDomain("teste");
			d.addNewScriptlet("x", "return $var;", OBJECT_RESULT);
			Scriptlet scriptlet = d.getScriplet("x");
			Map m = new HashMap();
			m.put("var", "valor de var !!");
			// The scriptlet is compiled on the first call and the compiled method is reused by the
			// following 999.
			for (int i=0; i<1000;i++)
				scriptlet.execute(m);
			System.out.println("done");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Replaces any existing group map and interpreter with fresh ones, dropping every registered
	 * domain; any failure surfaces as IllegalStateException with the cause attached.
	 */
	public void init()
	{
		try
		{
			domainGroups = new HashMap();
			mainInterpreter = new Interpreter();
			injectBuildinCommands();
		}
		catch (Exception e)
		{
			IllegalStateException error = new IllegalStateException("Erro de inicialização do BSHScriptlet.");
			error.initCause(e);
			throw error;
		}
	}
	
	/**
	 * The variable is set in the main interpreter that evaluates every scriptlet; a failure is
	 * rethrown as IllegalStateException with the cause.
	 */
	public void putSharedVariable(String name, Object value)
	{
		try
		{
			mainInterpreter.set(name, value);
		}
		catch (Exception e)
		{
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}
	
	/**
	 * Evaluated in the main interpreter. The BSHMethod import lets compiled scriptlets write new
	 * BSHMethod(){...}. The four commands getDate, getDateTime, toDate and addDay are defined
	 * there, each returning a java.sql.Timestamp.
	 */
	private void injectBuildinCommands() throws Exception
	{
		StringBuffer scriptBuf = new StringBuffer();
		scriptBuf.append("import ").append(BSHMethod.class.getName()).append(";\n");
		scriptBuf.append("import com.meldaria.util.*;\n");
		scriptBuf.append("import java.sql.*;\n");
		scriptBuf.append("getDate(){ return new Timestamp(TimeUtils.getToday());}\n");
		scriptBuf.append("getDateTime(){ return new Timestamp(System.currentTimeMillis());}\n");
		scriptBuf.append("toDate(String s){ return new Timestamp(TimeUtils.toDate(s));}\n");
		scriptBuf.append("addDay(Timestamp t, int q){ return new Timestamp(TimeUtils.add(t.getTime(),q,Calendar.DAY_OF_MONTH));}\n");
		mainInterpreter.eval(scriptBuf.toString());
	}
	
	/**
	 * Each session property is copied under a ctx_ prefix, so key user becomes ctx_user; callers
	 * run this after merging locals, so a ctx_ entry overwrites a local of the same name.
	 */
	private void injectContext(Map vars) throws Exception
	{
		Iterator ite = JapeSessionContext.getProperties().entrySet().iterator();
		while (ite.hasNext())
		{
			Map.Entry entry = (Map.Entry) ite.next();
			vars.put("ctx_" + entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Called just before a scriptlet runs, with the same variable map the scriptlet will receive,
	 * so entries added or changed here reach the script.
	 */
	public interface ExecutionHook
	{
		public void beforeExecute(Map vars, Object scriptletId);
	}
	
	private class Scriptlet implements Serializable
	{
		/**
		 * Compiled form, null until the first execution and reset by addOrUpdateScriptlet to force
		 * recompilation.
		 */
		private BSHMethod method;
		private Object id;
		private String source;
		private int resultType;
		
		public Scriptlet(String source, Object id, int resultType)
		{
			super();
			this.source = source;
			this.id = id;
			this.resultType = resultType;
		}
		
		/**
		 * Returns null for VOID_RESULT scriptlets, since executeVoid yields nothing.
		 */
		public Object execute(Map locals) throws Exception
		{
			compileMethod();
			Object result = null;
			if (resultType == VOID_RESULT)
				method.executeVoid(locals);
			else
				result = method.execute(locals);
			return result;
		}
		
		/**
		 * Wraps the body as new BSHMethod(){ signature { body } } and lets the interpreter
		 * evaluate it into an instance. For "return $var" the last char is 'r', so a ';' is
		 * appended; bodies ending in ';' or '}' are left as they are. An empty body makes charAt
		 * throw StringIndexOutOfBoundsException.
		 */
		private void compileMethod() throws Exception
		{
			if (method == null)
			{	
				StringBuffer buf = new StringBuffer();
				String methodSignature = resultType == VOID_RESULT 
					? "public void executeVoid(Map _var)"
					: "public Object execute(Map _var)";
				
				String body = preprocessSource();
				buf.append("new BSHMethod(){\n");
				buf.append(methodSignature);
				buf.append("{\n").append(body);
				char lastChar = body.charAt(body.length()-1);
				if (lastChar != ';' && lastChar != '}')
					buf.append(';');
				buf.append("\n}\n}");
				method = (BSHMethod) mainInterpreter.eval(buf.toString());
			}
		}
		
		private String preprocessSource()
		{
			StringBuffer buf = new StringBuffer();
			Map strLiterals = StringUtils.removeTokens(buf, "''\"\"", "S");
			
			// Each distinct $name token becomes a map key, so repeated uses collapse to one entry.
			Matcher varsMatcher = Pattern.compile("\\$\\w+\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(source); 
			Map localParams = new HashMap();
			while (varsMatcher.find())
				localParams.put(varsMatcher.group(), null);
			
			Iterator ite = localParams.entrySet().iterator();
			while (ite.hasNext())
			{
				Map.Entry entry = (Map.Entry) ite.next();
				String varName = (String) entry.getKey();
				// For source "return $var;" this emits $var = _var.get("var"); ahead of the
				// source, so the script reads the value the caller stored under "var", or null if
				// there is none.
				buf.append(varName).append(" = _var.get(\"").append(varName.substring(1)).append("\");\n");
			}
			buf.append(source);
			
			Matcher m = Pattern.compile("\\$\\{S\\d+\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(buf.toString());
			while (m.find())
				StringUtils.replaceString(m.group(), (String) strLiterals.get(m.group()), buf, false);
				
			return buf.toString();
		}
	}
	
	public class Domain implements Serializable
	{
		private Map scriptlets;
		private String name;
		
		public Domain(String name)
		{
			this.name = name;
			scriptlets = new HashMap();
		}
		
		/**
		 * An existing scriptlet is left untouched, so a second call with the same id but different
		 * source is ignored.
		 */
		public void addNewScriptlet(Object id, String source, int resultType)
		{
			Scriptlet scriptlet = (Scriptlet) scriptlets.get(id);
			if (scriptlet == null)
				scriptlets.put(id, new Scriptlet(source,id,resultType));
		}
		
		/**
		 * Updating in place and clearing method means the next execution recompiles from the new
		 * source.
		 */
		public void addOrUpdateScriptlet(Object id, String source, int resultType)
		{
			Scriptlet scriptlet = (Scriptlet) scriptlets.get(id);
			if (scriptlet != null)
			{
				scriptlet.resultType = resultType;
				scriptlet.source = source;
				scriptlet.method = null;
			}
			else
				scriptlets.put(id, new Scriptlet(source,id,resultType));
		}
		
		/**
		 * Each call gives a new environment with no dao, vo or filter set.
		 */
		public ExecutionEnvironment buildExecutionEnvironment()
		{
			return new ExecutionEnvironment();
		}
		
		public String getName() 
		{
			return name;
		}

		public Scriptlet getScriplet(Object id)
		{
			return (Scriptlet)this.scriptlets.get(id);
		}
		
		public void removeScriptlet(Object id)
		{
			scriptlets.remove(id);
		}
		
		public class ExecutionEnvironment implements Serializable
		{
			private DynamicVO vo;
			private EntityDAO dao;
			/**
			 * When set, only scriptlets whose id is a key of this map run; null lets all run.
			 */
			private Map scriptletFilter;

			
			private ExecutionEnvironment()
			{
				super();
			}
			
			/**
			 * Variables are layered in order: sql, emptyRow, col_ fields and currentVO from the
			 * dao and vo, then the caller's locals override those, then ctx_ session entries.
			 * Returns null if the id is filtered out or the scriptlet is VOID_RESULT. An unknown
			 * id throws IllegalArgumentException.
			 */
			public Object execute(String scriptletId, Map locals, ExecutionHook executionHook) throws Exception
			{
				Object result = null;
				EasySQL easySQL = null;
				try
				{
					Map localVars = new HashMap();
					if (dao != null)
					{
						// The EasySQL helper is limited to 100 rows and is closed in the finally
						// block whatever the outcome.
						easySQL = new EasySQL(dao.buildJdbcWrapper());
						easySQL.setMaxRows(100);
						localVars.put("sql", easySQL);
						if (vo != null)
						{
							// emptyRow tells the script whether column values were supplied; it is
							// set only when a dao is present.
							localVars.put("emptyRow", Boolean.FALSE);
							EntityMetaData md = dao.getEntity();
							EntityObject eobj = md.getEntityObject(md.getMainObject());
							Iterator ite = eobj.getFields().entrySet().iterator();
							while (ite.hasNext())
							{
								EntityField field = (EntityField) ((Map.Entry) ite.next()).getValue();
								// One entry per field of the entity's main object, so a field NAME
								// becomes col_NAME holding the vo's property value.
								localVars.put("col_" + field.getName(), vo.getProperty(field.getName()));
							}
							localVars.put("currentVO", vo);
						}
						else
							localVars.put("emptyRow", Boolean.TRUE);
					}
					
					if (locals != null)
						localVars.putAll(locals);
					
					injectContext(localVars);
					
					Scriptlet scriptlet = (Scriptlet) scriptlets.get(scriptletId);
					if (scriptlet == null)
						throw new IllegalArgumentException("Scriplet '" + scriptletId + "' não existe para o Domain '" + name  + "'.");
					else if (scriptletFilter == null || scriptletFilter.containsKey(scriptlet.id))
					{
						if (executionHook != null)
							executionHook.beforeExecute(localVars, scriptlet.id);
						try
						{
							Object scriptResult = scriptlet.execute(localVars);
							if (scriptlet.resultType == OBJECT_RESULT)
								result = scriptResult;
						}
						catch (Exception e)
						{
							// Rethrown with the id and full source in the message and the original
							// exception as the cause.
							IllegalArgumentException error = new IllegalArgumentException("Erro ao executar Scriptlet ID " + scriptlet.id + ": " + scriptlet.source);
							error.initCause(e);
							throw error;
						}
					}
				}
				finally
				{
					if (easySQL != null)
						easySQL.close();
				}
				return result;
			}
			
			public Map executeBatch(Map locals) throws Exception
			{
				return executeBatch(locals, null);
			}
			
			/**
			 * Runs every scriptlet of the domain that passes the filter, in the HashMap's
			 * unspecified order. All of them share one variable map, so changes a hook or script
			 * makes to it are seen by the later ones. The result maps id to value for
			 * OBJECT_RESULT scriptlets only, and the first failure stops the batch.
			 */
			public Map executeBatch(Map locals, ExecutionHook executionHook) throws Exception
			{
				EasySQL easySQL = null;
				try
				{
					Map localVars = new HashMap();
					if (dao != null)
					{
						easySQL = new EasySQL(dao.buildJdbcWrapper());
						easySQL.setMaxRows(100);
						localVars.put("sql", easySQL);
						if (vo != null)
						{
							localVars.put("emptyRow", Boolean.FALSE);
							EntityMetaData md = dao.getEntity();
							EntityObject eobj = md.getEntityObject(md.getMainObject());
							Iterator ite = eobj.getFields().entrySet().iterator();
							while (ite.hasNext())
							{
								EntityField field = (EntityField) ((Map.Entry) ite.next()).getValue();
								localVars.put("col_" + field.getName(), vo.getProperty(field.getName()));
							}
							localVars.put("currentVO", vo);
						}
						else
							localVars.put("emptyRow", Boolean.TRUE);
					}
					
					if (locals != null)
						localVars.putAll(locals);
					
					Map result = new HashMap();
					injectContext(localVars);
					
					Iterator ite = scriptlets.entrySet().iterator();
					while(ite.hasNext())
					{
						Scriptlet scriptlet = (Scriptlet) ((Map.Entry) ite.next()).getValue();
						if (scriptletFilter == null || scriptletFilter.containsKey(scriptlet.id))
						{
							if (executionHook != null)
								executionHook.beforeExecute(localVars, scriptlet.id);
							try
							{
								Object scriptResult = scriptlet.execute(localVars);
								if (scriptlet.resultType == OBJECT_RESULT)
									result.put(scriptlet.id, scriptResult);
							}
							catch (Exception e)
							{
								IllegalArgumentException error = new IllegalArgumentException("Erro ao executar Scriptlet ID " + scriptlet.id + ": " + scriptlet.source);
								error.initCause(e);
								throw error;
							}
						}
					}
					return result;
				}
				finally
				{
					if (easySQL != null)
						easySQL.close();
				}
			}
			
			public void setDao(EntityDAO dao)
			{
				this.dao = dao;
			}
			public void setScriptletFilter(Map scriptletFilter)
			{
				this.scriptletFilter = scriptletFilter;
			}
			public void setVo(DynamicVO vo)
			{
				this.vo = vo;
			}
		}
	}
}
