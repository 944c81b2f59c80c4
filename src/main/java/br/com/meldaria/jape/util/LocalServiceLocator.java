package br.com.meldaria.jape.util;

import java.util.HashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Caches JNDI lookups by name for the life of the class. The cache is a plain HashMap guarded
 * by the class lock taken in locate.
 */
public class LocalServiceLocator {
	private static HashMap serviceCache = new HashMap();
	private static InitialContext jndiCtx;

	private LocalServiceLocator() {
	}

	static {
		try {
			jndiCtx = new InitialContext();
		} catch (NamingException e) {
			// If this fails, jndiCtx stays null and every locate call throws NullPointerException.
			e.printStackTrace();
		}

	}

    public static synchronized Object locate(String name) throws Exception {

        Object ref = serviceCache.get(name);
        if (ref == null) {
        	// A lookup failure is thrown to the caller and nothing is cached.
        	ref = jndiCtx.lookup(name);
        	
        	serviceCache.put(name, ref);
        }
        return ref;
    }
}
