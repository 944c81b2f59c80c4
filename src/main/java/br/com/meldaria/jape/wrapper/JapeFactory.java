/*
 * Hands out JapeWrapper instances through a replaceable static factory and resolves the
 * EntityFacade that every wrapper and fluid VO uses. The provider name is read from the Jape
 * parameter "default.provider.name" on each call to getEntityFacade.
 */
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.Jape;

public class JapeFactory {

    private static JapeFactory factory = new JapeFactory();

    public static JapeWrapper dao(String entityName) {
        return factory.createDAO(entityName);
    }

    /**
     * Replaces the shared factory, so a subclass that overrides createDAO changes what every later
     * dao call returns.
     */
    public static void setFactory(JapeFactory factory) {
        JapeFactory.factory = factory;
    }

    public JapeWrapper createDAO(String entityName) {
        return new JapeWrapperImpl(entityName);
    }

    public static EntityFacade getEntityFacade() {
        return EntityFacade.getInstance(Jape.getSingleton().getParameter("default.provider.name"));
    }

}
