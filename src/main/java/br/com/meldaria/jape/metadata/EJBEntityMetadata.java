/*
 * Holds the deployment names of one entity bean: bean class, local home and local interface, local
 * JNDI name, entity name and commit option. Every value is set once in the constructor and has
 * only a getter, so an instance does not change after it is built. It is Serializable so it can be
 * kept with the rest of the metadata.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public class EJBEntityMetadata implements Serializable {

    private String beanClass;
    private String localHome;
    private String localInterface;
    private String localJndiName;
    private String name;
    private byte commitOption;

    /**
     * The arguments come in a different order from the fields, with localInterface before
     * localHome. The commitType argument is stored as commitOption.
     */
    public EJBEntityMetadata(final String name, final String localInterface,
                             final String localHome, final String beanClass,
                             final String localJndiName,
                             final byte commitType) {
        this.name = name;
        this.localInterface = localInterface;
        this.localHome = localHome;
        this.beanClass = beanClass;
        this.localJndiName = localJndiName;
        this.commitOption = commitType;
    }

    public String getBeanClass() {
        return beanClass;
    }

    public byte getCommitOption() {
        return commitOption;
    }

    public String getLocalHome() {
        return localHome;
    }

    public String getLocalInterface() {
        return localInterface;
    }

    public String getLocalJndiName() {
        return localJndiName;
    }

    public String getName() {
        return name;
    }
}
