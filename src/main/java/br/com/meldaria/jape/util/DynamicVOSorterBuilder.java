/*
 * Builds a ListSorter whose property reads cast each list element to DynamicVO and call
 * getProperty, so the list must hold only DynamicVOs.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.ListSorter;

public class DynamicVOSorterBuilder {
	public static ListSorter buildSorter (String criteria, int order){
		ListSorter sorter = new ListSorter (criteria, order);
		sorter.setDataSource(new ListSorter.DataSource() {
			public Object getPropertyValue(String name,Object target){
				return ((DynamicVO) target).getProperty(name);
			}
		});
		return sorter;
	}
}
