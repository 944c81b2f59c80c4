/*
 * Subtype of MetaDataLoadException that callers can catch on its own; each constructor passes its
 * message and cause unchanged to the parent.
 */
package br.com.meldaria.jape.metadata;

public class MetaDataLoadCanceledException extends MetaDataLoadException{

	public MetaDataLoadCanceledException() {
		super();
	}

	public MetaDataLoadCanceledException(String message) {
		super(message);
	}

	public MetaDataLoadCanceledException(Throwable cause) {
		super(cause);
	}

	public MetaDataLoadCanceledException(String message, Throwable cause) {
		super(message, cause);
	}

}
