/*
 * Holds the property values of one value object in a fixed-size array indexed by position, and is
 * what gets serialized for it. Before writing, resolveProxies replaces reference and field proxies
 * with their loaded values. A per-thread flag makes sure only the outermost resolution on a thread
 * clears the DAO circular-reference caches. The handler is transient, so a deserialized instance
 * has none until setHandler is called.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.FieldProxy;
import br.com.meldaria.jape.dao.ReferenceProxy;
import br.com.meldaria.jape.dao.RelationshipManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ValueObjectData implements Externalizable {
	/**
	 * Per-thread flag that starts as TRUE. The outermost resolveProxies call sets it to FALSE, so
	 * nested calls on the same thread skip the cleanup. remove() in the finally block restores
	 * TRUE for the next outermost call.
	 */
	private static ThreadLocal circularReferenceCleaner = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return Boolean.TRUE;
		}
	};

	protected Object[] data;

	protected int size;

	private transient VOInvocationHandler handler;

	/**
	 * Guards this instance against re-entry, so a nested resolution that reaches this same object
	 * again returns at once.
	 */
	private boolean resolvingProxies;

	public ValueObjectData() {
	}

	public ValueObjectData(int size) {
		this.size = size;
		data = new Object[size];
	}

	public void clean() {
		Arrays.fill(data, null);
	}

	/**
	 * Keeps plain values and field proxies but drops anything that holds other objects: reference
	 * proxies, collections, maps and nested value objects.
	 */
	public void clearReferences() {
		for (int i = 0; i < data.length; i++) {
			Object obj = data[i];
			if ((obj instanceof ReferenceProxy) || (obj instanceof Collection) || (obj instanceof Map) || (obj instanceof DynamicVO)) {
				data[i] = null;
			}
		}
	}

	public boolean equals(Object other) {
		return ((other instanceof ValueObjectData)) && (Arrays.equals(data, ((ValueObjectData) other).data));
	}

	public Object get(int index) {
		return data[index];
	}

	public int getSize() {
		return size;
	}

	public boolean isSetted(int index) {
		return true;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		size = in.readInt();
		data = new Object[size];

		for (int i = 0; i < size; i++) {
			data[i] = in.readObject();
		}
	}

	public void resolveProxies() {
		if (!resolvingProxies) {
			// only the outermost call on this thread clears the DAO circular reference cache
			boolean isCircularReferenceCleaner = ((Boolean) circularReferenceCleaner.get()).booleanValue();
			if (isCircularReferenceCleaner) {
				circularReferenceCleaner.set(Boolean.FALSE);
			}
			try {
				resolvingProxies = true;

				RelationshipManager relationshipManager = null;
				for (int i = 0; i < data.length; i++) {
					Object obj = data[i];
					if ((obj instanceof ReferenceProxy)) {
						ReferenceProxy proxy = (ReferenceProxy) obj;
						if (relationshipManager == null) {
							relationshipManager = proxy.getRelationshipManager();
							// Done once per pass, before the first reference is loaded, so the
							// current proxy is already in the source DAO's cache under the
							// handler's name while references are followed.
							relationshipManager.getSourceDAO().addToCircularReferenceCache(handler.getName(), (DynamicVO) handler.getCurrentCallProxy());
						}
						data[i] = proxy.getReference(true);
					} else if ((obj instanceof FieldProxy)) {
						data[i] = ((FieldProxy) obj).getValue();
					}

				}

			} catch (Exception e) {
				// Any checked or runtime failure during resolution surfaces as a PersistenceError
				// with the original exception kept as its cause.
				PersistenceError error = new PersistenceError();
				error.initCause(e);

				throw error;
			} finally {
				resolvingProxies = false;

				if (isCircularReferenceCleaner) {
					EntityDAOLocator.getSingleton().cleanDAOSCircularReferenceCache();

					circularReferenceCleaner.remove();
				}
			}
		}
	}

	public void set(int index, Object value) {
		data[index] = value;
	}

	public void setHandler(VOInvocationHandler handler) {
		this.handler = handler;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Resolves proxies first so the stream holds loaded values rather than proxy objects.
		resolveProxies();
		out.writeInt(size);
		for (int i = 0; i < size; i++)
			out.writeObject(data[i]);
	}

	protected Object clone() throws CloneNotSupportedException {
		// Shallow copy: the new array shares the same element objects, and the handler reference
		// is shared too.
		ValueObjectData o = new ValueObjectData(size);
		o.handler = handler;

		System.arraycopy(data, 0, o.data, 0, size);

		return o;
	}
}
