/*
 * One table-backed part of an entity. It holds its fields by name, its table, its owning
 * EntityMetaData, and whether it is the main object.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Map;

public interface EntityObject extends Serializable {

    void addField(EntityField field);

    EntityField getField(String name);

    Map getFields();

    String getName();

    EntityMetaData getParentObject();

    String getTable();

    boolean isMain();

    void setMain(boolean isMain);
}
