/*
 * Describes an entity's primary key: its member collection and optional key generator.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Collection;

public interface EntityKey extends Serializable {
    EntityKeyGenerator getKeyGenerator();

    Collection getMembers();
}
