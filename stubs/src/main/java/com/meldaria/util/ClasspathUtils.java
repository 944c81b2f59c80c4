// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Class and resource lookup through the thread's context class loader.
 */
public class ClasspathUtils {

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ClasspathUtils.class.getClassLoader();
	}

	private static String resourceName(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	public static Class<?> getClassFromContextClassLoader(String className) throws ClassNotFoundException {
		return Class.forName(className, false, loader());
	}

	/**
	 * The first classpath resource with that name, or null when there is none.
	 */
	public static InputStream getFirtResourceInputStream(String path) throws IOException {
		URL url = loader().getResource(resourceName(path));
		return url == null ? null : url.openStream();
	}

	/**
	 * One open stream per classpath resource with that name.
	 */
	public static List<InputStream> getResourceInputStream(String path) throws IOException {
		List<InputStream> result = new ArrayList<InputStream>();
		Enumeration<URL> urls = loader().getResources(resourceName(path));
		while (urls.hasMoreElements())
			result.add(urls.nextElement().openStream());
		return result;
	}
}
