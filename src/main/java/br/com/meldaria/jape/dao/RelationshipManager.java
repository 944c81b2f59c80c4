package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bmp.PersistentLocalHomeEntity;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityInterface;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.util.LocalServiceLocator;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.ClasspathUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 *         <P>
 *         Esta classe abstrai as operações efetuadas no contêiner EJB da entidade alvo de uma referência.
 *         </P>
 */
public class RelationshipManager
{
	private Method createEntityMethod;
	private Method findByPkMethod;
	private Method findByReferenceFinderMethod;
	private Method removeMethod;
	private EntityDAO sourceDAO;
	private EntityMetaData sourceEntity;
	private EntityReference reference;
	private String targetEntityName;
	private String targetProviderName;
	private ReferenceLinkDescriptor[] linkDescriptors;
	private LinkElement[] linkElements;
	private boolean initialized;

    /**
     * Read once at class load from the system property; later changes to the property have no
     * effect.
     */
    public static boolean IGNORAR_LIGACOES_INCONSISTENTES = Boolean.getBoolean("jape.ignore.ligacao.inconsistente");

	/**
	 * Construtor para a classe.
	 * 
	 * @param targetEntity
	 *            Metadados da entidade alvo da referência.
	 * @param linkDescriptors
	 *            Array de descritores bootstrap para as ligações entre as entidades envolvidas neste mapeamento.
	 */
	public RelationshipManager(EntityMetaData targetEntity, ReferenceLinkDescriptor[] linkDescriptors, EntityReference reference, EntityDAO sourceDAO) throws Exception
	{
		this.linkDescriptors = linkDescriptors;
		this.reference = reference;
		this.sourceDAO = sourceDAO;
		this.sourceEntity = sourceDAO.getEntity();
		this.targetProviderName = targetEntity.getMetaDataProvider().getName();
		this.targetEntityName = targetEntity.getName();

		buildLinkData(targetEntity);
	}

	public void applyReferenceValues(AbstractBMPEntity bmp, DynamicVO referenceVO)
	{
		Object[] data = bmp.getDataFrame().getData();

		for (int i = 0; i < linkDescriptors.length; i++)
		{
			Object value = null;

			// A negative index takes the link's literal value instead of a data-frame column.
			if (linkDescriptors[i].getDataFrameIndex() < 0)
				value = linkDescriptors[i].getLiteralLocalFieldValue();
			else
				value = data[linkDescriptors[i].getDataFrameIndex()];

			referenceVO.setProperty(linkDescriptors[i].getTargetField(), value);
		}
	}

	public ReferenceLinkDescriptor[] getDescriptors()
	{
		return linkDescriptors;
	}

	/**
	 * Retorna os valores para as ligações.
	 * 
	 * @param data
	 *            Valores a serem usados na montagem das ligações.
	 * @return Array de valores de ligação.
	 */
	public Object[] getLinkData(Object[] data, boolean aceptNull) throws Exception
	{
        try
        {
            initialize();
            // One value per link element. For one-to-one references the order follows the target
            // primary key members.
            Object[] linkData = new Object[linkElements.length];

            for (int i = 0; i < linkElements.length; i++)
            {
				Object value = linkElements[i].getValue(data);

				// A null in any link either fails or makes the whole result null. A partial array
				// is never returned.
				if (value == null)
				{
					if (!aceptNull)
						throw new PersistenceException("'" + sourceEntity.getName() + "->" + reference.getName() + "' com chave de ligação nula: " + linkElements[i].desc.getLocalField());
					else
						return null;
				}

				linkData[i] = value;
            }

            return linkData;
        }
        catch (NullPointerException e)
        {
            // Adds the reference name to the NPE and keeps the original as its cause.
            NullPointerException error = new NullPointerException("NPE em 'getLinkData' para '" + sourceEntity.getName() + "->" + reference.getName() + "'.");
            error.initCause(e);
            throw error;
        }
	}

	/**
	 * Retorna os valores para as ligações.
	 * 
	 * @param data
	 *            Valores a serem usados na montagem das ligações.
	 * @return Array de valores de ligação.
	 */
	public Object[] getLinkData(DynamicVO data, boolean aceptNull) throws Exception
	{
        initialize();
        Object[] linkData = new Object[linkElements.length];

        for (int i = 0; i < linkElements.length; i++)
        {
			Object value = linkElements[i].getValue(data);

			if (value == null)
			{
				if (!aceptNull)
					throw new PersistenceException("'" + sourceEntity.getName() + "->" + reference.getName() + "' com chave de ligação nula: " + linkElements[i].desc.getLocalField());
				else
					return null;
			}

			linkData[i] = value;
        }

        return linkData;
	}

	/**
	 * Recupera os metadados da referência mapeada por este <CODE>RelationshipManager</CODE>.
	 */
	public EntityReference getReference()
	{
		return reference;
	}

	/**
	 * Recupera o <CODE>EntityDAO</CODE> de origem da referência.
	 */
	public EntityDAO getSourceDAO()
	{
		return sourceDAO;
	}

	/**
	 * Recupera os metadados da entidade de origem da referência.
	 */
	public EntityMetaData getSourceEntity()
	{
		return sourceEntity;
	}

	/**
	 * Recupera o DAO do conteiner EJB da entidade destino associada à referência.
	 */
	public EntityDAO getTargetEntityDAO() throws Exception
	{
		return EntityDAOLocator.getSingleton().findEntityDAO(targetProviderName, targetEntityName);
	}

	/**
	 * Recupera o nome da entidade alvo da referencia associada a este <CODE>RelationshipManager</CODE>.
	 */
	public String getTargetEntityName()
	{
		return targetEntityName;
	}

	/**
	 * Solicita a criação de uma nova entidade de persistência.
	 * 
	 * @param vo
	 *            Dados recuperados do banco de dados a serem usados na criação da nova entidade de persistência.
	 */
	public void invokeCreateEntity(DynamicVO vo) throws Exception
	{
		initialize();
		invokeMethod(createEntityMethod, getHomeObject(), new Object[]{vo});
	}

	/**
	 * Solicita a busca de uma entidade de persistência para um valor de chave primária.
	 * 
	 * @param key
	 *            Chave primária da entidade.
	 */
	public PersistentLocalEntity invokeFindByPrimaryKey(EntityPrimaryKey key) throws Exception
	{
		initialize();

		try
		{
			return (PersistentLocalEntity) invokeMethod(findByPkMethod, getHomeObject(), new Object[]{ key });
		}
		catch (FinderException ignored)
		{
            return null;
		}
	}

	/**
	 * Solicita a busca de uma entidade de persistência para um valor de chave primária.
	 * 
	 * @param data
	 *            Valores recuperados do buffer de persistência das ligações.
	 */
	public PersistentLocalEntity invokeFindByPrimaryKey(Object[] data) throws Exception
	{
		initialize();

		// Assumes data already holds the values in primary key order, one per link descriptor.
		Object[] pkValues = new Object[linkDescriptors.length];

		for (int i = 0; i < linkDescriptors.length; i++)
			pkValues[i] = data[i];

		// Returns null when the finder throws FinderException (not found).
		return invokeFindByPrimaryKey(new EntityPrimaryKey(pkValues));
	}

	/**
	 * Solicita a busca das entidades de persistência para um valor de chave de referência.
	 * 
	 * @param data
	 *            Valores recuperados do buffer de persistência das ligações.
	 */
	public Collection invokeFindByReferenceKey(Object[] data) throws Exception
	{
		initialize();

		// The invoker name is "<source entity>.<reference>", and each target field is matched
		// against data in descriptor order.
		ReferenceFinder referenceKey = new ReferenceFinder(sourceEntity.getName() + "." + reference.getName());

		for (int i = 0; i < linkDescriptors.length; i++)
			referenceKey.addFindCriteria(linkDescriptors[i].getTargetField(), data[i]);

		referenceKey.setOrderBy(reference.getSortedBy());
		referenceKey.setExtraCriteria(reference.getCriteria());

		Collection persistentEntities = null;

		persistentEntities = (Collection)invokeMethod(findByReferenceFinderMethod, getHomeObject(), new Object[]{referenceKey});

		return persistentEntities;
	}

	/**
	 * Solicita a remoção de uma entidade de persistência.
	 * 
	 * @param key
	 *            Chave primária da entidade a ser removida.
	 */
	public void invokeRemove(EntityPrimaryKey key) throws Exception
	{
		initialize();

        PersistentLocalEntity entityProxy = invokeFindByPrimaryKey(key);

        if (entityProxy != null)
            invokeMethod(removeMethod, entityProxy, null);
	}

	/**
	 * Indica se este <CODE>RelationshipManager</CODE> está ligado a tabelas que compartilham o mesmo provedor de entidades.
	 */
	public boolean isLocalReference()
	{
		return this.sourceEntity.getMetaDataProvider().getName().equals(targetProviderName);
	}

	private void buildLinkData(EntityMetaData targetEntity)
	{
		// For one-to-one references the elements are reordered to the order of the target key
		// members. If there are more descriptors than key members, the remaining links follow in descriptor order.
		linkElements = new LinkElement[linkDescriptors.length];

		// Tipo de relação 0: um-para-um
		if (reference.getRelationType() == 0)
		{
			Map values = new HashMap();

			// Transforma os links em uma estrutura organizada e facilmente
            // navegável.
			for (int i = 0; i < linkDescriptors.length; i++)
			{
				String key = linkDescriptors[i].getTargetField();
				LinkElement ld = new LinkElement(linkDescriptors[i]);
				values.put(key, ld);
			}

			Collection keyMembers = targetEntity.getEntityKey().getMembers();
			int i = 0;

			/*
			 * Verifica se todos os campos chave da entidade alvo estão deffinidos na referência. Caso nem todos os campos chave da entidade alvo estejam deffinidos e
			 * a refência seja um-para-um, lançar uma exceção, pois podem ocorrer problemas na busca da entidade alvo pela chave primária.
			 */
			for (Iterator ite = keyMembers.iterator(); ite.hasNext();)
			{
				EntityKeyMember keyElem = (EntityKeyMember)ite.next();
				LinkElement le = (LinkElement)values.remove(keyElem.getFieldName());

				if (le == null)
				{
					// Throws during construction if any target key field has no link, because
					// finding by primary key would need it.
					throw new PersistenceError("Elemento de PK de '" + targetEntity.getName() + "' omitido em referência um-para-um '" + sourceDAO.getEntity().getName() + "->" + reference.getName()
							+ "': " + keyElem.getFieldName());
				}

				linkElements[i++] = le;
			}

			for (int j = 0; j < linkDescriptors.length; j++)
			{
				Object le = values.remove(linkDescriptors[j].getTargetField());

				if (le != null)
					linkElements[i++] = (LinkElement)le;
			}
		}
		else
		{
			for (int i = 0; i < linkDescriptors.length; i++)
				linkElements[i] = new LinkElement(linkDescriptors[i]);
		}
	}

	private Object getHomeObject() throws Exception
	{
		PersistentLocalHomeEntity result = null;
		EntityDAO targetDAO = getTargetEntityDAO();

		if (targetDAO.getEntity().useEntityBean())
		{
			EntityInterface entityInterface = targetDAO.getEntity().getEntityInterface();
			result = (PersistentLocalHomeEntity) LocalServiceLocator.locate(entityInterface.getJndiName());
		}
		else
			result = targetDAO.getEntityContainer();

		return result;
	}

	/**
	 * Resolves the reflective methods on first use, not in the constructor, because the target DAO
	 * may not exist yet at that point.
	 */
	private void initialize() throws Exception
	{
		if (initialized)
			return;

		Class factoryClass = null;
		EntityMetaData targetEntity = getTargetEntityDAO().getEntity();

		// Entity-bean targets use their local home interface; the rest use EntityContainer.
		if (targetEntity.useEntityBean())
		{
			EntityInterface entityInterface = targetEntity.getEntityInterface();
			factoryClass = ClasspathUtils.getClassFromContextClassLoader(entityInterface.getLocalHomeName());
		}
		else
			factoryClass = EntityContainer.class;

		findByPkMethod = factoryClass.getMethod("findByPrimaryKey", new Class[]{
			EntityPrimaryKey.class
		});
		findByReferenceFinderMethod = factoryClass.getMethod("findByReferenceFinder", new Class[]{
			ReferenceFinder.class
		});
		createEntityMethod = factoryClass.getMethod("create", new Class[]{
			EntityVO.class
		});
		removeMethod = PersistentLocalEntity.class.getMethod("remove", null);
		initialized = true;
	}

	private Object invokeMethod(Method method, Object target, Object[] params) throws Exception
	{
		try
		{
			return method.invoke(target, params);
		}
		catch (Exception e)
		{
			// Unwraps reflective failures so callers can catch the real exception, such as
			// FinderException.
			if (e instanceof InvocationTargetException)
				e = (Exception) e.getCause();

			throw e;
		}
	}

	private class LinkElement implements Serializable
	{
		Object literal;
		ReferenceLinkDescriptor desc;
		int index;

		public LinkElement(ReferenceLinkDescriptor desc)
		{
			this.index = desc.getDataFrameIndex();
			this.literal = desc.getLiteralLocalFieldValue();
			this.desc = desc;
		}

		Object getValue(Object[] dataArray)
		{
			// A negative index means a literal value that is always returned.
			if (index < 0)
				return literal;
			else
				return dataArray[index];
		}

		Object getValue(DynamicVO vo)
		{
			if (index < 0)
				return literal;
			else
				return vo.getProperty(desc.getLocalField());
		}
	}
}
