/*
 * Read-only holder that pairs an entity property's EntityPropertyDescriptor with an
 * EntityReference. Both are fixed at construction and exposed through getters, with no checks on
 * either value.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityReference;

public class VOFieldDescriptor {
    private EntityPropertyDescriptor fieldDescritor;
    private EntityReference reference;

    public VOFieldDescriptor(EntityPropertyDescriptor fieldDescritor, EntityReference reference) {
        super();
        this.fieldDescritor = fieldDescritor;
        this.reference = reference;
    }

    public EntityPropertyDescriptor getFieldDescritor() {
        return fieldDescritor;
    }

    public EntityReference getReference() {
        return reference;
    }
}
