/*
 * Checked exception for metadata loading; MetaDataLoader wraps any other exception it catches in
 * one of these.
 */
package br.com.meldaria.jape.metadata;

public class MetaDataLoadException extends Exception{

	public MetaDataLoadException() {
		super();
	}

	public MetaDataLoadException(String message) {
		super(message);
	}

	public MetaDataLoadException(Throwable cause) {
		super(cause);
	}

	public MetaDataLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
