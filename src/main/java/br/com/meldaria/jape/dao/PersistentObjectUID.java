/*
 * Holds the ordered property descriptors that identify one named object. The array view is built
 * lazily and rebuilt after each addition.
 */
package br.com.meldaria.jape.dao;

import java.util.ArrayList;
import java.util.Collection;

public class PersistentObjectUID {

	Collection fieldDescriptors;
	String objectName;
	EntityPropertyDescriptor[] descriptorsArray;

	public PersistentObjectUID(String name){
		objectName = name;
		fieldDescriptors = new ArrayList();
	}

	public void addFieldDescriptor(EntityPropertyDescriptor descriptor){
		fieldDescriptors.add(descriptor);
		// Resetting the cache makes the next getFieldDescriptors include the new descriptor.
		descriptorsArray = null;
	}

	public EntityPropertyDescriptor[] getFieldDescriptors() {
		if (descriptorsArray == null) {
			descriptorsArray =
				(EntityPropertyDescriptor[]) fieldDescriptors.toArray(new EntityPropertyDescriptor[0]);
		}
		return descriptorsArray;
	}

	public String getObjectName() {
		return objectName;
	}

	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer("[UID for " + objectName + ": ");
		EntityPropertyDescriptor[] fields = getFieldDescriptors();
		for (int i = 0; i < fields.length;) {
			buf.append(fields[i].getField().getName());
			if (++i < fields.length){
				buf.append(",");
			}
		}
		return buf.toString();
	}

}
