/*
 * Exercises the shared BSHScriptlet engine through one domain. Scriptlets are registered by id
 * with an expected result kind, then run in a fresh execution environment with a map of local
 * variables. The tests cover adding, replacing and removing scriptlets, the built-in date
 * commands, batch runs and the scriptlet filter.
 */
package br.com.meldaria.jape.bsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import br.com.meldaria.jape.util.JapeSessionContext;

public class BSHScriptletTest {

	private BSHScriptlet scriptlets;
	private BSHScriptlet.Domain domain;
	/**
	 * Locals that scripts read with a $ prefix; the map is filled before each run.
	 */
	private Map locals = new HashMap();

	@Before
	public void init() {
		// The shared instance is initialised again before every test, and the domain name d is the
		// one quoted in the missing-scriptlet message.
		scriptlets = BSHScriptlet.getSharedInstance();
		scriptlets.init();
		domain = scriptlets.getDomain("g", "d");
	}

	private Object run(String id) throws Exception {
		return domain.buildExecutionEnvironment().execute(id, locals, null);
	}

	@Test
	public void scriptletsAreAddedUpdatedRemovedAndRun() throws Exception {
		// Shared variables are read without the $ prefix, unlike locals.
		scriptlets.putSharedVariable("sufixo", "!");
		List list = new ArrayList();
		locals.put("nome", "Ana");
		locals.put("lista", list);
		domain.addNewScriptlet("ola", "return \"Ola \" + $nome + sufixo", BSHScriptlet.OBJECT_RESULT);
		domain.addNewScriptlet("add", "$lista.add($nome);", BSHScriptlet.VOID_RESULT);
		assertEquals("Ola Ana!", run("ola"));
		// A VOID_RESULT scriptlet yields null; its effect shows only in the list it changed.
		assertNull(run("add"));
		assertEquals(Collections.singletonList("Ana"), list);
		domain.addNewScriptlet("ola", "return 1;", BSHScriptlet.OBJECT_RESULT);
		// addOrUpdateScriptlet's body is the one that runs next, returning the length of the
		// three-letter name rather than 1.
		domain.addOrUpdateScriptlet("ola", "return $nome.length()", BSHScriptlet.OBJECT_RESULT);
		assertEquals(3, run("ola"));
		domain.removeScriptlet("ola");
		try {
			run("ola");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Scriplet 'ola' não existe para o Domain 'd'.", e.getMessage());
		}
	}

	@Test
	public void builtInDateCommandsCallTimeUtils() throws Exception {
		domain.addNewScriptlet("d", "return new Object[]{ getDate(), getDateTime(), toDate(\"28/02/2024\"), addDay(toDate(\"28/02/2024\"), 2) };",
				BSHScriptlet.OBJECT_RESULT);
		long before = System.currentTimeMillis();
		Object[] r = (Object[]) run("d");
		// getDate gives today at midnight, while getDateTime gives the current instant, so that
		// value is only checked against a lower bound.
		assertEquals(Timestamp.valueOf(LocalDate.now().atStartOfDay()), r[0]);
		assertTrue(((Timestamp) r[1]).getTime() >= before);
		assertEquals(Timestamp.valueOf("2024-02-28 00:00:00"), r[2]);
		// Adding two days carries past the end of February into the next month.
		assertEquals(Timestamp.valueOf("2024-03-01 00:00:00"), r[3]);
	}

	@Test
	public void batchSharesVariablesHonoursTheFilterAndSeesTheSessionContext() throws Exception {
		JapeSessionContext.putProperty("usuario", "joe");
		domain.addNewScriptlet("a", "return $ctx_usuario", BSHScriptlet.OBJECT_RESULT);
		domain.addNewScriptlet("b", "$lista.add(\"b\");", BSHScriptlet.VOID_RESULT);
		List list = new ArrayList();
		locals.put("lista", list);
		// executeBatch runs every scriptlet, yet the returned map holds only the OBJECT_RESULT
		// one, keyed by id; the void scriptlet still appends to the list.
		assertEquals(Collections.singletonMap("a", "joe"), domain.buildExecutionEnvironment().executeBatch(locals));
		assertEquals(Collections.singletonList("b"), list);
		BSHScriptlet.Domain.ExecutionEnvironment env = domain.buildExecutionEnvironment();
		// With a filter that holds only the key b, executing a returns null.
		env.setScriptletFilter(Collections.singletonMap("b", null));
		assertNull(env.execute("a", locals, null));
	}
}
