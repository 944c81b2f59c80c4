// Stands in for the JBoss EJB container, which is not rebuilt here. As the host's JNDI it answers
// the names Bitronix serves through Bitronix, and the jndi-name of each entity with use-ejb true
// with that entity's local home: a proxy of its local-home interface whose calls go, by method
// name and parameter types, to the project's own EntityContainer over the entity's DAO (one per
// entity, kept). It does not instantiate bean classes, pool instances or do anything else a
// container does.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import bitronix.tm.jndi.BitronixInitialContextFactory;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityInterface;

import com.meldaria.util.ClasspathUtils;

public class EJBContainer implements InitialContextFactory {

	private static final Map homes = new HashMap();

	public Context getInitialContext(Hashtable env) throws javax.naming.NamingException {
		final Context bitronix = new BitronixInitialContextFactory().getInitialContext(env);
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class }, (proxy, method, args) -> {
			try {
				return call(bitronix, Context.class, method, args);
			} catch (NameNotFoundException e) {
				Object home = method.getName().equals("lookup") && args[0] instanceof String ? localHome((String) args[0]) : null;
				if (home == null)
					throw e;
				return home;
			}
		});
	}

	/**
	 * The local home of the use-ejb entity with this jndi-name, or null when no entity has it.
	 */
	private static synchronized Object localHome(String jndiName) throws Exception {
		Object home = homes.get(jndiName);
		if (home != null)
			return home;
		for (Iterator providers = EntityDAOLocator.getSingleton().getAllDAOS().values().iterator(); providers.hasNext();) {
			for (Iterator daos = ((Map) providers.next()).values().iterator(); daos.hasNext();) {
				EntityDAO dao = (EntityDAO) daos.next();
				EntityInterface names = dao.getEntity().getEntityInterface();
				if (dao.getEntity().useEntityBean() && names != null && jndiName.equals(names.getJndiName())) {
					EntityContainer container = new EntityContainer(dao);
					Class local = ClasspathUtils.getClassFromContextClassLoader(names.getLocalObjectName());
					Class localHome = ClasspathUtils.getClassFromContextClassLoader(names.getLocalHomeName());
					home = Proxy.newProxyInstance(localHome.getClassLoader(), new Class[] { localHome },
							(proxy, method, args) -> asLocal(local, call(container, EntityContainer.class, method, args)));
					homes.put(jndiName, home);
					return home;
				}
			}
		}
		return null;
	}

	/**
	 * An entity, alone or in a collection of entities, as a proxy of the local-interface class.
	 */
	private static Object asLocal(Class local, Object result) {
		if (result instanceof PersistentLocalEntity) {
			return Proxy.newProxyInstance(local.getClassLoader(), new Class[] { local },
					(proxy, method, args) -> call(result, PersistentLocalEntity.class, method, args));
		}
		if (result instanceof Collection && !(result instanceof EntityDAO.ForwardOnlyVOCollection)) {
			Collection locals = new ArrayList();
			for (Iterator ite = ((Collection) result).iterator(); ite.hasNext();)
				locals.add(asLocal(local, ite.next()));
			return locals;
		}
		return result;
	}

	private static Object call(Object target, Class type, Method method, Object[] args) throws Throwable {
		Method to = method.getDeclaringClass() == Object.class ? method : type.getMethod(method.getName(), method.getParameterTypes());
		try {
			return to.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
