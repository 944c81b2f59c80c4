/*
 * One member of a primary key, identified by its field name.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public interface EntityKeyMember extends Serializable {
    String getFieldName();
}
