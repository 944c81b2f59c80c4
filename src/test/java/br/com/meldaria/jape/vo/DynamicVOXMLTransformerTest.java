/*
 * Builds a DataI proxy tree with plain fields, a nested VO and a list of two items, then checks
 * the XML that DynamicVOXMLTransformer writes under a "doc" root. The checks cover the ISO-8859-1
 * header and DOCTYPE, strings in CDATA, numbers as written, timestamps as dd/MM/yyyy HH:mm, bytes
 * in Base64, and four-space indentation per level.
 */
package br.com.meldaria.jape.vo;

import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

public class DynamicVOXMLTransformerTest {

	/**
	 * Every node gets the same byte field, which appears only with the two byte flags set below.
	 */
	private static DataI data(String s) {
		DataI vo = (DataI) ValueObjectManager.getSingleton().getValueObjectProxy(DataI.class);
		vo.setCampoString(s);
		vo.setCampoByte("ABC".getBytes());
		return vo;
	}

	@Test
	public void voTreeBecomesAnXmlDocument() throws Exception {
		DataI vo = data("a <b> & c");
		vo.setCampoNumerico(new BigDecimal("150.5"));
		vo.setCampoTimestamp(Timestamp.valueOf("2024-03-05 14:30:59"));
		vo.setOutroVO(data("outro"));
		DataI item = data("item");
		((DynamicVO) item).setElementName("item");
		vo.setItens(Arrays.asList(item, data("sem nome")));
		DynamicVOXMLTransformer t = new DynamicVOXMLTransformer("doc");
		t.setWriteByteArrays(true);
		t.setWriteBytesAsBase64(true);
		String xml = t.transform((DynamicVO) vo);
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!DOCTYPE doc>\n\n<doc>"));
		assertTrue(xml.endsWith("\n</doc>"));
		// Seconds are dropped from the timestamp, and nested elements are indented four more
		// spaces per level.
		for (String part : new String[] { "<campoString><![CDATA[a <b> & c]]></campoString>", "<campoNumerico>150.5</campoNumerico>",
				"<campoTimestamp>05/03/2024 14:30</campoTimestamp>", "<campoByte><![CDATA[QUJD]]></campoByte>",
				"\n    <outroVO>", "<campoString><![CDATA[outro]]>", "\n        <item>", "\n        <ITEM_LISTA>" })
			assertTrue(part, xml.contains(part));
	}
}
