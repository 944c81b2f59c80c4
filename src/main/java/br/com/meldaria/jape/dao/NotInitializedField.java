/*
 * A serializable marker class whose instances all compare equal to each other and to nothing else.
 */
package br.com.meldaria.jape.dao;

import java.io.Serializable;

public class NotInitializedField implements Serializable {

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof NotInitializedField);
	}

}
