/*
 * Describes a relationship from one entity to another. It holds the target entity, its relation
 * type, its cascade and load rules, its linking members, and named parameters. It also holds the
 * criteria, ordering and map-key settings used when the related data is fetched.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface EntityReference extends Serializable {

    /**
     * The cascade codes DELETE (1), UPDATE (2) and INSERT (4) are separate bits that can be ORed,
     * so delete plus insert is 5.
     */
    int DELETE_CASCADE     = 0x01;

    int LOAD_ALWAYS        = 0x01;

    int LOAD_CASCADE       = 0x02;

    /**
     * The load-policy codes 0 to 3 are distinct values, not bits. They belong to getLoadPolicy, so
     * LOAD_ALWAYS sharing the value 1 with DELETE_CASCADE causes no clash.
     */
    int LOAD_ONCE          = 0x00;

    int LOAD_PERIODICALY   = 0x03;

    /**
     * The relation codes returned by getRelationType.
     */
    int ONE_TO_MANY_RELATION = 1;

    int ONE_TO_ONE_RELATION  = 0;

    int INSERT_CASCADE     = 0x04;

    int UPDATE_CASCADE     = 0x02;

    void addMember(ReferenceLink member);

    int getCascade();

    String getCondition();

    String getCriteria();

    String getElementName();

    int getLoadPeriod();

    int getLoadPolicy();

    String getMapKey();

    String getMapType();

    Collection getMembers();

    String getName();

    Map getParameters();

    Object getParameter(String name);

    String getProviderName();

    int getRelationType();

    String getDescription();

    String getSortedBy();

    String getTargetEntity();

    String getValueObjectName();

    boolean isForceOneToOneCardinality();

    boolean isLazyLoad();

    boolean isNullable();

    void putParameter(String name, Object value);

    void setCriteria(String criteria);

}
