/*
 * Sorts a list of DynamicVOPojo with a comparator from DynamicVOSorterBuilder, built from a
 * comma-separated list of properties and an order. Each result is checked as NOME and VALOR joined
 * per item. The order applies to both properties, and a space after the comma is accepted.
 */
package br.com.meldaria.jape.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.meldaria.util.ListSorter;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;

public class DynamicVOSorterBuilderTest {

	/**
	 * Arguments are read as NOME, VALOR pairs, so their count must be even.
	 */
	private static List<DynamicVO> vos(Object... nameValue) {
		List<DynamicVO> list = new ArrayList<DynamicVO>();
		for (int i = 0; i < nameValue.length; i += 2) {
			DynamicVOPojo vo = new DynamicVOPojo();
			vo.setProperty("NOME", nameValue[i]);
			vo.setProperty("VALOR", nameValue[i + 1]);
			list.add(vo);
		}
		return list;
	}

	private static String sorted(List<DynamicVO> list, String criteria, int order) {
		Collections.sort(list, DynamicVOSorterBuilder.buildSorter(criteria, order));
		StringBuilder s = new StringBuilder();
		for (DynamicVO vo : list)
			s.append(vo.getProperty("NOME")).append(vo.getProperty("VALOR")).append(' ');
		return s.toString().trim();
	}

	@Test
	public void voListIsSortedByTheCriteriaAndOrder() {
		List<DynamicVO> list = vos("b", BigDecimal.ONE, "a", BigDecimal.TEN, "b", BigDecimal.TEN, "a", BigDecimal.ONE);
		// With DESC on both keys, b comes before a, and within each name 10 comes before 1; ASC
		// below reverses both.
		assertEquals("b10 b1 a10 a1", sorted(list, "NOME, VALOR", ListSorter.DESC));
		assertEquals("a1 a10 b1 b10", sorted(list, "NOME,VALOR", ListSorter.ASC));
	}
}
