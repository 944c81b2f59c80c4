/*
 * Works out which properties a named value object of an entity exposes, and records each as a
 * VOFieldDescriptor paired with either an entity field or an entity reference. For a VO backed by
 * a class, that class's public getters select the properties. Without a class, every field and
 * then every reference of the entity is taken. The constructor runs initialize immediately, so a
 * descriptor is either complete once built or its construction throws.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityInterface;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ValueObjectMetaData;

import com.meldaria.util.ClasspathUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ValueObjectDescriptor {
	private Class voClass;
	private Collection voFieldDescriptors = new ArrayList();
	private EntityMetaData entity;
	private Map fields;
	private String fullQualifiedName;
	private String voName;

	public ValueObjectDescriptor(String voName, EntityMetaData entity, Map fields) throws Exception {
		this.entity = entity;
		this.voName = voName;
		this.fields = fields;

		// For example, entity "Order" with VO "main" gives "Order.main".
		fullQualifiedName = (entity.getName() + "." + voName);

		initialize();
	}

	public EntityMetaData getEntity() {
		return entity;
	}

	public Iterator getFieldsIterator() {
		return voFieldDescriptors.iterator();
	}

	public String getFullQualifiedName() {
		return fullQualifiedName;
	}

	public Class getVoClass() {
		return voClass;
	}

	public String getVoName() {
		return voName;
	}

	private String getPropertyName(String methodName) {
		// Strips "get" and lowercases the next letter, so "getOrderDate" becomes "orderDate".
		// Callers pass only names longer than three characters, so charAt(0) always exists.
		StringBuffer buf = new StringBuffer(methodName.substring(3));
		buf.setCharAt(0, Character.toLowerCase(buf.charAt(0)));

		return buf.toString();
	}

	private void initialize() throws Exception {
		String className = null;
		// The "main" VO may have no class at all. The entity interface's class name is preferred,
		// then the VO metadata; if both are missing, className stays null and the class-less
		// branch below runs. Any other VO name must have metadata.
		if (voName.equals("main")) {
			EntityInterface entityInterface = entity.getEntityInterface();
			className = entityInterface != null ? entityInterface.getValueObjectName() : null;
			if (className == null) {
				ValueObjectMetaData voMetaData = entity.getValueObject(voName);
				if (voMetaData != null) {
					className = voMetaData.getClassName();
				}
			}
		} else {
			ValueObjectMetaData voMetaData = entity.getValueObject(voName);
			if (voMetaData == null) {
				throw new PersistenceError("ValueObject não encontrado para a entidade '" + entity.getName() + ": " + voName);
			}

			className = voMetaData.getClassName();
		}
		if (className != null) {
			voClass = ClasspathUtils.getClassFromContextClassLoader(className);

			Method[] methods = voClass.getMethods();

			Map references = entity.getEntityReferences();
			// Tracks names already bound, so several getter methods with the same name yield a
			// single descriptor.
			Map boundProperties = new HashMap();
			for (int i = 0; i < methods.length; i++) {
				String methodName = methods[i].getName();

				if ((methodName.startsWith("get")) && (methodName.length() > 3)) {
					String propertyName = getPropertyName(methodName);

					if (!boundProperties.containsKey(propertyName)) {
						EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) fields.get(propertyName);
						EntityReference reference = null;
						// A matching field wins. The reference map is consulted only when no field
						// has this property name, and getters matching neither are ignored.
						if (fieldDescriptor == null) {
							reference = (EntityReference) references.get(propertyName);
						}
						if ((fieldDescriptor != null) || (reference != null)) {
							boundProperties.put(propertyName, null);

							voFieldDescriptors.add(new VOFieldDescriptor(fieldDescriptor, reference));
						}
					}
				}

			}

		} else {
			// Order here follows the maps' iteration order, and that sequence sets the property
			// indexes assigned by ValueObjectManager.buildVOPropertiesFromDescriptor.
			Iterator ite = fields.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) entry.getValue();
				voFieldDescriptors.add(new VOFieldDescriptor(fieldDescriptor, null));
			}
			ite = entity.getEntityReferences().entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				EntityReference reference = (EntityReference) entry.getValue();
				voFieldDescriptors.add(new VOFieldDescriptor(null, reference));
			}
		}
	}
}
