/*
 * Configures one persistence event listener: its class name, the method names it includes and
 * excludes, and a listener instance that is set after creation.
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.event.PersistenceEventListener;

import java.io.Serializable;
import java.util.Map;

public interface EventListener extends Serializable {

    public String getClassName();

    public Map getExcludeMethods();

    public Map getIncludeMethods();

    public PersistenceEventListener getListenerInstance();

    public void setListenerInstance(PersistenceEventListener instance);

}
