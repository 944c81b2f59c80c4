package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityInterface;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.LocalServiceLocator;

import com.meldaria.util.ClasspathUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Lookup para métodos de localização de um EJB de entidade (Local Home)
 */
public class EntityFinder implements Serializable {
	private EntityMetaData entity;
	private Object localHomeProxy;
	private volatile Method findByPkMethod;

	/**
	 * Construtor
	 * 
	 * @param entity
	 *            entidade cujos objetos serão localizados
	 */
	public EntityFinder(EntityMetaData entity) {
		this.entity = entity;
	}

	/**
	 * Localização e acesso a métodos de localização
	 * 
	 * @param key
	 *            chave primária do objeto procurado
	 * @return objeto persistente localizado
	 * @throws Exception
	 *             causa original de falhas na chamada do método de localização
	 */
	public PersistentLocalEntity findByPrimaryKey(EntityPrimaryKey key)
			throws Exception {
		// Resolves the target method and receiver once, using double-checked locking. The method
		// is published last, through a volatile field, after the proxy has been set.
		try {
			if (findByPkMethod == null) {
				synchronized (this) {
					if (findByPkMethod == null) {
						if (entity.useEntityBean()) {
							EntityInterface entityInterface = entity
									.getEntityInterface();
							Class<?> localHomeClass = ClasspathUtils
									.getClassFromContextClassLoader(entityInterface
											.getLocalHomeName());
							Method method = localHomeClass.getMethod(
									"findByPrimaryKey", EntityPrimaryKey.class);
							localHomeProxy = LocalServiceLocator
									.locate(entityInterface.getJndiName());
							findByPkMethod = method;
						} else {
							// Non-EJB entities are looked up through their own EntityContainer,
							// reached through the DAO locator.
							Method method = EntityContainer.class.getMethod(
									"findByPrimaryKey", EntityPrimaryKey.class);
							EntityDAO dao = EntityDAOLocator.getSingleton()
									.findEntityDAO(
											entity.getMetaDataProvider()
													.getName(),
											entity.getName());
							localHomeProxy = dao.getEntityContainer();
							findByPkMethod = method;
						}
					}
				}
			}
			// A failure inside the finder is rethrown as its cause rather than as
			// InvocationTargetException.
			return (PersistentLocalEntity) findByPkMethod.invoke(localHomeProxy, key);
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}
}
