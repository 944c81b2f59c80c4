/*
 * Wraps a primary key's values, copying the given array and building a string form in which each
 * value's trimmed toString is followed by "::". Equality and hash code come from that string
 * alone. For example, {10, " A "} gives "10::A::", so an Integer 10 key equals a String "10" key,
 * and value types are never compared.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;

import java.io.Serializable;

/**
 * Chave de localização de uma entidade persistente (bean). Pode ser uma chave
 * simples ou composta (composite key).
 */
public class EntityPrimaryKey implements Serializable {
	private String strRepresentation;
	private Object[] values;
	private int hashCode;

	/**
	 * Leaves values and the string form null and the hash code 0.
	 */
	public EntityPrimaryKey() {
	}

	public EntityPrimaryKey(Object[] values) {
		this.values = new Object[values.length];
		System.arraycopy(values, 0, this.values, 0, values.length);

		// An empty array is rejected, and so is any null element in the loop below.
		if ((this.values == null) || (this.values.length == 0)) {
			throw new PersistenceError(
					"Frame de dados de um EntityPrimaryKey não pode ser nulo ou vazio");
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < this.values.length; i++) {
			if (this.values[i] == null) {
				throw new PersistenceError(
						"Elemento de um EntityPrimaryKey não pode ser nulo");
			}
			buf.append(this.values[i].toString().trim());
			buf.append("::");
		}
		this.strRepresentation = buf.toString();
		this.hashCode = this.strRepresentation.hashCode();
	}

	static public EntityPrimaryKey getInstance(Object[] values) {
		return new EntityPrimaryKey(values);
	}

	/**
	 * A non-null argument of another type throws IllegalStateException rather than returning
	 * false.
	 */
	public boolean equals(Object other) {
		if ((other instanceof EntityPrimaryKey)) {
			EntityPrimaryKey otherKey = (EntityPrimaryKey) other;
			return this.strRepresentation.equals(otherKey.strRepresentation);
		} else if (other == null) {
			return false;
		} else {
			throw new IllegalStateException(
					"EntityPrimaryKey.equals() com parametro inválido: "
							+ other.getClass().getName());
		}
	}

	/**
	 * Returns the internal copy, not the caller's original array.
	 */
	public Object[] getValues() {
		return this.values;
	}

	public int hashCode() {
		return this.hashCode;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("PK[");
		for (int i = 0; i < this.values.length; i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append(this.values[i]);
		}
		buf.append("]");
		return buf.toString();
	}
}
