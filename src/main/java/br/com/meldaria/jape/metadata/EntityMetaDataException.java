/*
 * Checked exception for metadata errors. Its throwMe helper makes sure callers always get this
 * type.
 */
package br.com.meldaria.jape.metadata;

public class EntityMetaDataException extends Exception {

    public EntityMetaDataException() {
        super();
    }

    public EntityMetaDataException(final String message) {
        super(message);
    }

    public EntityMetaDataException(final Throwable cause) {
        super(cause);
    }

    public EntityMetaDataException(final String message,
                                   final Throwable cause) {
        super(message, cause);
    }

    /**
     * An EntityMetaDataException is rethrown as it is, and any other Throwable is wrapped as the
     * cause. The method never returns normally, so a catch block can end with this call.
     */
    public static void throwMe(final Throwable e) throws EntityMetaDataException {
        if (e instanceof EntityMetaDataException) {
            throw (EntityMetaDataException)e;
        }
        throw new EntityMetaDataException(e);
    }
}
