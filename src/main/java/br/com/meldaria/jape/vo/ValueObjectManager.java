/*
 * Central helper for dynamic value objects: it creates java.lang.reflect.Proxy instances backed by
 * VOInvocationHandler, and converts, copies, clones and updates existing ones. Each proxy gets a
 * map from property name to VOPropertyInfo holding that property's index. The map is built once
 * per interface name or entity and kept in the shared voProperties cache, whose builders and clear
 * method all synchronize on this instance. XML conversion uses JDOM elements, writes dates as
 * dd/MM/yyyy HH:mm:ss, and reads values back through an EntityDAO for typing.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.FieldProxy;
import br.com.meldaria.jape.dao.ReferenceProxy;
import br.com.meldaria.jape.metadata.EntityReference;

import com.meldaria.util.ExceptionThrower;
import com.meldaria.util.StringUtils;
import com.meldaria.util.Worker;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

public class ValueObjectManager {
	private static ValueObjectManager singleton;
	private Class dynamicVOClass = DynamicVO.class;

	/**
	 * Property maps keyed by interface name or by the entity name plus "_main"; entries stay until
	 * clearVOPropertiesCache.
	 */
	private Map voProperties = new HashMap();

	private ValueObjectManager() {
	}

	/**
	 * Copies the elements into a new ArrayList as they are; nothing is converted.
	 */
	public static Collection collectVOs(Collection c) throws Exception {
		Collection result = new ArrayList();
		Iterator ite = c.iterator();
		while (ite.hasNext()) {
			result.add(ite.next());
		}
		return result;
	}

	public static ValueObjectManager getSingleton() {
		// Created on the first call and returned on every later one.
		if (singleton == null) {
			singleton = new ValueObjectManager();
		}
		return singleton;
	}

	public Element buildElementFromFieldList(DynamicVO vo, boolean propertyAsChild, String rootName, Collection fieldList) {
		Element rootElem = new Element(rootName);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		Iterator ite = fieldList.iterator();
		while (ite.hasNext()) {
			String fieldName = (String) ite.next();

			Object valueFromVO = vo.getProperty(fieldName);
			// Collections and raw byte or char arrays are left out of the element entirely.
			if (((valueFromVO instanceof Collection)) || ((valueFromVO instanceof byte[])) || ((valueFromVO instanceof char[]))) {
				continue;
			}
			String valueAsString = "";
			if (valueFromVO != null) {
				// A Date is formatted with the pattern above, any other value with toString, and
				// null stays an empty string.
				if (Date.class.isAssignableFrom(valueFromVO.getClass()))
					valueAsString = sdf.format(valueFromVO);
				else {
					valueAsString = valueFromVO.toString();
				}
			}
			// Dotted names such as "customer.name" become "customer_name" for the element or
			// attribute name; the lookup above still used the dotted form.
			fieldName = fieldName.replaceAll("\\.", "_");

			if (propertyAsChild) {
				Element propertyElem = new Element(fieldName);
				if (StringUtils.getEmptyAsNull(valueAsString) != null) {
					propertyElem.addContent(valueAsString);
				}
				rootElem.addContent(propertyElem);
			} else {
				rootElem.setAttribute(fieldName, valueAsString);
			}

		}

		return rootElem;
	}

	public Element buildElementFromValueObject(DynamicVO vo, boolean propertyAsChild, String rootName, String fieldsList) {
		Element rootElem = new Element(rootName);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		Map fields = new HashMap();
		if (fieldsList != null) {
			// Parses a comma-separated list into trimmed names, so "CODE, NAME" gives CODE and
			// NAME. A null list leaves the map empty, which means every property is included.
			for (StringTokenizer st = new StringTokenizer(fieldsList, ","); st.hasMoreTokens(); fields.put(st.nextToken().trim(), null))
				;
		}
		Iterator ite = vo.iterator();
		while (ite.hasNext()) {
			VOProperty property = (VOProperty) ite.next();

			Object valueFromProperty = property.getValue();

			String valueToElement = "";

			// The filter tests the stored value, so unresolved reference or field proxies, maps
			// and collections are skipped without being loaded. The text that is written comes
			// from getProperty.
			if (((fields.isEmpty()) || (fields.containsKey(property.getName()))) && (!(valueFromProperty instanceof ReferenceProxy))
					&& (!(valueFromProperty instanceof FieldProxy))
					&& (!(valueFromProperty instanceof Map))
					&& (!(valueFromProperty instanceof Collection))) {
				Object valueFromVO = vo.getProperty(property.getName());
				if (valueFromVO != null) {
					if (Date.class.isAssignableFrom(valueFromVO.getClass()))
						valueToElement = sdf.format(valueFromVO);
					else {
						valueToElement = valueFromVO.toString();
					}
				}
				if (propertyAsChild) {
					Element propertyElem = new Element(property.getName());
					if (StringUtils.getEmptyAsNull(valueToElement) != null) {
						propertyElem.addContent(valueToElement);
					}
					rootElem.addContent(propertyElem);
				} else {
					rootElem.setAttribute(property.getName(), valueToElement);
				}
			}
		}
		return rootElem;
	}

	/**
	 * Uses root element ROW and no field filter.
	 */
	public Element buildElementFromValueObject(DynamicVO vo, boolean propertyAsChild) {
		return buildElementFromValueObject(vo, propertyAsChild, "ROW", null);
	}

	public Element buildElementFromValueObject(DynamicVO vo) {
		return buildElementFromValueObject(vo, false, "ROW", null);
	}

	public Element buildElementFromValueObject(DynamicVO vo, String fieldsList) {
		return buildElementFromValueObject(vo, false, "ROW", fieldsList);
	}

	/**
	 * Takes each VOProperty's value directly rather than calling getProperty; this is the same
	 * value buildElementFromValueObject tests for proxies.
	 */
	public Map buildMapFromValueObject(DynamicVO voSource) {
		Map result = new HashMap();
		Iterator ite = voSource.iterator();
		while (ite.hasNext()) {
			VOProperty property = (VOProperty) ite.next();

			result.put(property.getName(), property.getValue());
		}
		return result;
	}

	/**
	 * Synchronized with the two property-map builders, so a clear never interleaves with a build.
	 * Proxies created afterwards get freshly built maps.
	 */
	public synchronized void clearVOPropertiesCache() {
		voProperties.clear();
	}

	/**
	 * Every element must be a DynamicVO, or the cast throws ClassCastException. Each element is
	 * replaced by its buildClone result.
	 */
	public Collection cloneValueObjectCollection(Collection source) {
		Collection result = new ArrayList();

		Iterator ite = source.iterator();
		while (ite.hasNext()) {
			DynamicVO sourceVO = (DynamicVO) ite.next();
			result.add(sourceVO.buildClone());
		}

		return result;
	}

	/**
	 * Copies the entries into a new HashMap; the values are the same objects and are not cloned.
	 */
	public Map cloneValueObjectMap(Map item) {
		Map result = new HashMap();
		Iterator it = item.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Each clone is handed to the worker before being added, so the worker changes the copy rather
	 * than the source. Checked exceptions go to ExceptionThrower.throwItAsRuntimeSubClass, which
	 * is why this method declares none.
	 */
	public Collection cloneValueObjectCollection(Collection source, Worker w) {
		Collection result = new ArrayList();

		Iterator ite = source.iterator();
		while (ite.hasNext()) {
			DynamicVO sourceVO = (DynamicVO) ite.next();
			sourceVO = sourceVO.buildClone();

			try {
				w.doWork(sourceVO);
			} catch (Exception e) {
				ExceptionThrower.throwItAsRuntimeSubClass(e);
			}

			result.add(sourceVO);
		}

		return result;
	}

	public void copyValueObject(DynamicVO voSource, DynamicVO voDest) {
		Iterator ite = voSource.iterator();
		while (ite.hasNext()) {
			VOProperty property = (VOProperty) ite.next();

			try {
				voDest.setProperty(property.getName(), property.getValue());
			} catch (Exception e) {
				// properties the destination does not accept are skipped
			}
		}

		// Set after the properties, and unlike the property copies, a failure here is not
		// swallowed.
		voDest.setDeleted(voSource.isDeleted());
		voDest.setPrimaryKey(voSource.getPrimaryKey());
	}

	/**
	 * Same filter rules as buildElementFromValueObject: a null list copies every property. This
	 * overload does not copy the deleted flag or the primary key.
	 */
	public void copyValueObject(DynamicVO voSource, DynamicVO voDest, String fieldsList) {
		Map fields = new HashMap();
		if (fieldsList != null) {
			for (StringTokenizer st = new StringTokenizer(fieldsList, ","); st.hasMoreTokens(); fields.put(st.nextToken().trim(), null))
				;
		}
		Iterator ite = voSource.iterator();
		while (ite.hasNext()) {
			VOProperty property = (VOProperty) ite.next();

			if ((!fields.isEmpty()) && (!fields.containsKey(property.getName())))
				continue;
			try {
				voDest.setProperty(property.getName(), property.getValue());
			} catch (Exception e) {
				// properties the destination does not accept are skipped
			}
		}
	}

	public EntityVO getTransferObjectProxy(Class voInterface) {
		VOInvocationHandler handler = new VOInvocationHandler(voInterface, buildVOPropertiesFromInterface(voInterface));

		// The proxy implements both the given interface and DynamicVO, so callers can cast it to
		// either.
		return (EntityVO) Proxy.newProxyInstance(voInterface.getClassLoader(), new Class[] { voInterface, dynamicVOClass }, handler);
	}

	public EntityVO getValueObjectProxy(ValueObjectDescriptor voDescriptor) {
		ClassLoader classLoader = null;
		Class voInterface = voDescriptor.getVoClass();
		VOInvocationHandler handler = null;
		if (voInterface != null) {
			// With a VO class, the property map is keyed by that class's name. Without one, a
			// generic EntityVO proxy is built from the descriptor's fields and loaded through the
			// thread's context class loader.
			handler = new VOInvocationHandler(voInterface, buildVOPropertiesFromInterface(voInterface));
			classLoader = voInterface.getClassLoader();
		} else {
			voInterface = br.com.meldaria.jape.vo.EntityVO.class;
			handler = new VOInvocationHandler(voInterface, buildVOPropertiesFromDescriptor(voDescriptor));
			handler.setValueObjectID(voDescriptor.getEntity().getName() + ".ValueObject");

			classLoader = Thread.currentThread().getContextClassLoader();
		}

		// Named after the VO, such as "main".
		handler.setName(voDescriptor.getVoName());

		return (EntityVO) Proxy.newProxyInstance(classLoader, new Class[] { voInterface, dynamicVOClass }, handler);
	}

	public EntityVO getValueObjectProxy(Class voInterface) {
		VOInvocationHandler handler = new VOInvocationHandler(voInterface, buildVOPropertiesFromInterface(voInterface));

		return (EntityVO) Proxy.newProxyInstance(voInterface.getClassLoader(), new Class[] { voInterface, dynamicVOClass }, handler);
	}

	public Collection getValueObjects(Collection c) throws Exception {
		return getValueObjects(c, null);
	}

	/**
	 * Each element must be a PersistentLocalEntity. Its value object is rewrapped in
	 * wrapperInterface when one is given; with null it is kept as returned.
	 */
	public Collection getValueObjects(Collection c, Class wrapperInterface) throws Exception {
		Collection result = new ArrayList();
		Iterator ite = c.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			if (wrapperInterface != null) {
				vo = vo.wrapInterface(wrapperInterface);
			}
			result.add(vo);
		}
		return result;
	}

	/**
	 * Only one level is examined. A deleted nested VO is replaced by null, and deleted elements
	 * are removed in place from collection properties. This needs every collection element to be a
	 * DynamicVO and the collection to support remove.
	 */
	public void removeDeleted(DynamicVO vo) {
		Iterator ite = vo.iterator();
		while (ite.hasNext()) {
			VOProperty property = (VOProperty) ite.next();

			Object item = property.getValue();
			if ((item instanceof DynamicVO)) {
				if (((DynamicVO) item).isDeleted()) {
					vo.setProperty(property.getName(), null);
				}
			} else if ((item instanceof Collection)) {
				Iterator itens = ((Collection) item).iterator();
				while (itens.hasNext())
					if (((DynamicVO) itens.next()).isDeleted())
						itens.remove();
			}
		}
	}

	public void updateValueObject(DynamicVO vo, Map updateProperties) {
		updateValueObject(vo, updateProperties, null);
	}

	public void updateValueObject(DynamicVO vo, Map updateProperties, UpdateListener listener) {
		Iterator ite = updateProperties.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();

			Object value = entry.getValue();

			if (listener != null) {
				// Whatever the listener returns, null included, is the value that gets set.
				value = listener.beforeUpdateProperty((String) entry.getKey(), value);
			}

			vo.setProperty((String) entry.getKey(), value);
		}
	}

	public void updateValueObject(DynamicVO vo, Element xmlElement, EntityDAO dao) throws Exception {
		updateValueObject(vo, xmlElement, dao, true);
	}

	public void updateValueObject(DynamicVO vo, Element xmlElement, EntityDAO dao, boolean emptyAsNull) throws Exception {
		Iterator ite = xmlElement.getChildren().iterator();
		while (ite.hasNext()) {
			Element campo = (Element) ite.next();
			// Child names are upper-cased before the lookup, so <code> sets property "CODE";
			// children with no matching property are ignored.
			String fieldName = campo.getName().toUpperCase();

			if (vo.containsProperty(fieldName)) {
				String strValue = campo.getText();

				// With emptyAsNull, empty text becomes null before the DAO converts it to the
				// field's type; the three-argument overload passes true.
				if ((emptyAsNull) && (strValue != null) && (strValue.length() == 0)) {
					strValue = null;
				}

				vo.setProperty(fieldName, dao.getFieldTypedValue(strValue, fieldName));
			}
		}
	}

	public DynamicVO wrapInterface(Object delegate, Class interfaceClass) {
		return ((DynamicVO) delegate).wrapInterface(interfaceClass);
	}

	/**
	 * The cache key is the entity name plus "_main", whatever the descriptor's VO name, so every
	 * descriptor of one entity gets the map built first. Indexes run from 0 in the descriptor's
	 * order: three fields then one reference get 0, 1, 2 and 3.
	 */
	private synchronized Map buildVOPropertiesFromDescriptor(ValueObjectDescriptor descriptor) {
		String VOIdentifier = descriptor.getEntity().getName() + "_main";

		Map properties = (Map) voProperties.get(VOIdentifier);

		if (properties == null) {
			int propertyIndex = 0;

			properties = new HashMap();
			Iterator ite = descriptor.getFieldsIterator();
			while (ite.hasNext()) {
				VOFieldDescriptor voFieldDescriptor = (VOFieldDescriptor) ite.next();

				VOPropertyInfo propInfo = new VOPropertyInfo(new Integer(propertyIndex++));

				EntityPropertyDescriptor fieldDescriptor = voFieldDescriptor.getFieldDescritor();
				if (fieldDescriptor != null) {
					// Uses the same array-type codes as buildVOPropertiesFromInterface, where 2
					// marks byte[] and 1 marks char[] return types.
					if (fieldDescriptor.getField().getType() == 3)
						propInfo.setArrayType(2);
					else if (fieldDescriptor.getField().getType() == 4) {
						propInfo.setArrayType(1);
					}

					properties.put(fieldDescriptor.getField().getName(), propInfo);
				} else {
					EntityReference reference = voFieldDescriptor.getReference();
					properties.put(reference.getName(), propInfo);
				}
			}
			voProperties.put(VOIdentifier, properties);
		}
		return properties;
	}

	/**
	 * Keyed by the interface's fully qualified name. Each distinct getter-derived name takes the
	 * next index in getMethods order, which the JDK leaves unspecified. For example, getName and
	 * getAge give name and age the indexes 0 and 1, in whichever order they are returned.
	 */
	private synchronized Map buildVOPropertiesFromInterface(Class voInterface) {
		Map properties = (Map) voProperties.get(voInterface.getName());
		if (properties == null) {
			Method[] methods = voInterface.getMethods();

			properties = new HashMap();
			int propertyIndex = 0;
			for (int i = 0; i < methods.length; i++) {
				String methodName = methods[i].getName();

				if ((methodName.startsWith("get")) && (methodName.length() > 3)) {
					String propertyName = getPropertyName(methodName);

					if (!properties.containsKey(propertyName)) {
						VOPropertyInfo propInfo = new VOPropertyInfo(new Integer(propertyIndex++));
						Class retType = methods[i].getReturnType();
						if (byte[].class.equals(retType))
							propInfo.setArrayType(2);
						else if (char[].class.equals(retType)) {
							propInfo.setArrayType(1);
						}
						properties.put(propertyName, propInfo);
					}
				}
			}

			voProperties.put(voInterface.getName(), properties);
		}
		return properties;
	}

	/**
	 * Same conversion as in ValueObjectDescriptor: "getTotal" gives "total".
	 */
	private String getPropertyName(String methodName) {
		StringBuffer buf = new StringBuffer(methodName.substring(3));
		buf.setCharAt(0, Character.toLowerCase(buf.charAt(0)));

		return buf.toString();
	}

	public boolean verifyIfMapEquals(Map map1, Map map2) {
		// A null on either side counts as unequal, even when both are null.
		if ((map1 == null) || (map2 == null)) {
			return false;
		}
		// Only map1's keys are checked, so {a=1} against {a=1, b=2} returns true while the reverse
		// returns false. A missing key and a null value are treated alike: {a=null} against {}
		// returns true.
		Iterator it = map1.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Object valueMap2 = map2.get(entry.getKey());

			if ((entry.getValue() == null) && (valueMap2 != null)) {
				return false;
			}
			if ((entry.getValue() != null) && (valueMap2 == null)) {
				return false;
			}
			if ((entry.getValue() != null) && (valueMap2 != null) && 
					(!entry.getValue().equals(valueMap2))) {
				return false;
			}
		}
		return true;
	}

	public static abstract interface UpdateListener {
		public abstract Object beforeUpdateProperty(String propertyName, Object value);
	}
}
