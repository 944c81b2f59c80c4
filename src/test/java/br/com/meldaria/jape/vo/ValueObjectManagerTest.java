/*
 * Exercises ValueObjectManager's proxy value objects: copying one proxy into another,
 * round-tripping through a map, writing chosen properties to a JDOM element, filling an entity VO
 * back from its element through a DAO, and reading dotted property paths. Every proxy comes from
 * the shared singleton and, through data, carries the same three values, so the assertions can
 * compare fixed text and numbers. Only the entity test needs JBossHost services and an open
 * JapeSession, which it closes in finally.
 */
package br.com.meldaria.jape.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import host.JBossHost;

public class ValueObjectManagerTest {

	private static final ValueObjectManager VOM = ValueObjectManager.getSingleton();
	/**
	 * A fixed instant, so the element test can expect the exact text 05/03/2024 14:30:15, day
	 * first.
	 */
	private static final Timestamp TS = Timestamp.valueOf("2024-03-05 14:30:15");

	/**
	 * Each call builds a new DataI proxy holding s, BigDecimal.TEN and TS.
	 */
	private static DataI data(String s) {
		DataI vo = (DataI) VOM.getValueObjectProxy(DataI.class);
		vo.setCampoString(s);
		vo.setCampoNumerico(BigDecimal.TEN);
		vo.setCampoTimestamp(TS);
		return vo;
	}

	@Test
	public void proxyIsCopiedMappedAndWrittenAsElement() {
		DataI vo = data("x");
		DataI copy = (DataI) VOM.getValueObjectProxy(DataI.class);
		VOM.copyValueObject((DynamicVO) vo, (DynamicVO) copy);
		assertTrue(((DynamicVO) copy).equals((DynamicVO) vo));
		DataI fromMap = (DataI) VOM.getValueObjectProxy(DataI.class);
		VOM.updateValueObject((DynamicVO) fromMap, VOM.buildMapFromValueObject((DynamicVO) vo));
		assertEquals("x", fromMap.getCampoString());
		assertEquals(BigDecimal.TEN, fromMap.getCampoNumerico());
		// Only the properties named in the comma-separated list become attributes, so
		// campoNumerico has none and its attribute reads null.
		Element row = VOM.buildElementFromValueObject((DynamicVO) vo, "campoString, campoTimestamp");
		assertEquals("x", row.getAttributeValue("campoString"));
		assertEquals("05/03/2024 14:30:15", row.getAttributeValue("campoTimestamp"));
		assertNull(row.getAttribute("campoNumerico"));
	}

	@Test
	public void entityVOComesBackFromItsElementThroughTheDAO() throws Exception {
		JBossHost.startServices();
		JapeSession.SessionHandle handle = JapeSession.open();
		try {
			EntityFacade facade = EntityFacade.getInstance("xml.entity.metadata");
			DynamicVO vo = (DynamicVO) facade.getDefaultValueObjectInstance("Cliente");
			vo.setProperty("CODCLI", new BigDecimal(7));
			vo.setProperty("NOME", "Ana");
			vo.setProperty("DTCAD", TS);
			DynamicVO back = (DynamicVO) facade.getDefaultValueObjectInstance("Cliente");
			// EMAIL is set only on the target; the test expects the update from vo's element to
			// leave it null, not keep it.
			back.setProperty("EMAIL", "old@x");
			// The Cliente DAO goes along with the element, and the asserts expect the values back
			// typed: CODCLI as BigDecimal 7 and DTCAD equal to TS.
			VOM.updateValueObject(back, VOM.buildElementFromValueObject(vo, true), facade.getDAOInstance("Cliente"));
			assertEquals(new BigDecimal(7), back.getProperty("CODCLI"));
			assertEquals("Ana", back.getProperty("NOME"));
			assertEquals(TS, back.getProperty("DTCAD"));
			assertNull(back.getProperty("EMAIL"));
		} finally {
			JapeSession.close(handle);
		}
	}

	@Test
	public void propertiesFollowPathsAndRejectUnknownNamesUnlessTransient() {
		DataI vo = data("x");
		vo.setOutroVO(data("y"));
		vo.setItens(Arrays.asList(data("a"), data("b")));
		DynamicVO dvo = (DynamicVO) vo;
		assertEquals("y", dvo.getProperty("outroVO.campoString"));
		// The size of the two-item list is read through the path and compared as BigDecimal 2.
		assertEquals(new BigDecimal(2), dvo.getProperty("itens.size"));
		// An unknown name must throw PersistenceError until transient properties are accepted;
		// after that it is stored and read back.
		try {
			dvo.setProperty("NAOEXISTE", "v");
			fail();
		} catch (PersistenceError expected) {
		}
		dvo.setAceptTransientProperties(true);
		dvo.setProperty("NAOEXISTE", "v");
		assertEquals("v", dvo.getProperty("NAOEXISTE"));
	}
}
