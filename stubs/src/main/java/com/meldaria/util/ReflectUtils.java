// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectUtils {

	/**
	 * Maps the result of the no-arg method methodName of type, called on each item, to the item.
	 */
	public static Map<Object, Object> buildMapFromCollection(Collection<?> items, Class<?> type, String methodName) throws Exception {
		Method method = type.getMethod(methodName);
		Map<Object, Object> result = new LinkedHashMap<Object, Object>();
		for (Iterator<?> ite = items.iterator(); ite.hasNext();) {
			Object item = ite.next();
			result.put(method.invoke(item), item);
		}
		return result;
	}
}
