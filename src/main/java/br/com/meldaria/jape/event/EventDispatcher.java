/*
 * Routes persistence events for one entity DAO to listener callbacks through reflection.
 * Construction builds a map from event code to callback Method. With a data transformer class
 * name, the map holds only transform, under code 4. Otherwise it holds all ten listener callbacks,
 * optionally filtered by the entity's single configured event listener, and a global listener may
 * be added from a Jape parameter. dispatchEvent looks up the code, wraps its arguments in a
 * PersistenceEvent and invokes the method on the transformer, or else on the entity listener and
 * then the global listener.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.DataTransformer;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.ClasspathUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventDispatcher {
    private EntityDAO targetDAO;
    private EntityMetaData entity;
    private EventDispatcher.ListenerHandler listenerHandler;
    private EventDispatcher.ListenerHandler globalListenerHandler;
    /**
     * Keys are Integer event codes equal to the PersistenceEvent constants and values are callback
     * Methods; a code with no entry is silently ignored by dispatchEvent.
     */
    private Map eventMethods;
    /**
     * When set, it replaces both listeners, which are never created in transformer mode.
     */
    private DataTransformer dataTransformer;

    public EventDispatcher(EntityDAO targetDAO, String dataTransformerName) {
        this.buildEventListener(targetDAO, dataTransformerName);
    }

    public EventDispatcher(EntityDAO targetDAO) {
        this.buildEventListener(targetDAO, (String)null);
    }

    /**
     * Shared by both constructors; a null transformer name selects listener mode.
     */
    private void buildEventListener(EntityDAO targetDAO, String dataTransformerName) {
        this.targetDAO = targetDAO;
        this.entity = targetDAO.getEntity();
        this.eventMethods = new HashMap();

        try {
            // Every callback is looked up with the single parameter type PersistenceEvent, so a
            // method with another signature makes getMethod fail.
            Class[] args = new Class[]{PersistenceEvent.class};
            Class eventClass;
            if (dataTransformerName != null) {
                eventClass = DataTransformer.class;
                // Code 4 is BEFORE_UPDATE, so a transformer only ever receives before-update
                // events.
                this.eventMethods.put(new Integer(4), eventClass.getMethod("transform", args));
                // The transformer class is loaded through the context class loader and needs an
                // accessible no-argument constructor; any failure reaches the catch below.
                this.dataTransformer = (DataTransformer) ClasspathUtils.getClassFromContextClassLoader(dataTransformerName).newInstance();
            } else {
                eventClass = PersistenceEventListener.class;
                // Each key matches a PersistenceEvent constant, e.g. 7 is UPDATE_REQUIRED and maps
                // to updateRequired.
                this.eventMethods.put(new Integer(0), eventClass.getMethod("beforeInsert", args));
                this.eventMethods.put(new Integer(1), eventClass.getMethod("afterInsert", args));
                this.eventMethods.put(new Integer(2), eventClass.getMethod("beforeDelete", args));
                this.eventMethods.put(new Integer(3), eventClass.getMethod("afterDelete", args));
                this.eventMethods.put(new Integer(4), eventClass.getMethod("beforeUpdate", args));
                this.eventMethods.put(new Integer(5), eventClass.getMethod("afterUpdate", args));
                this.eventMethods.put(new Integer(6), eventClass.getMethod("afterLoadValueObject", args));
                this.eventMethods.put(new Integer(7), eventClass.getMethod("updateRequired", args));
                this.eventMethods.put(new Integer(8), eventClass.getMethod("afterRetrieveValueObject", args));
                this.eventMethods.put(new Integer(9), eventClass.getMethod("transferData", args));
                // The global listener is set up whether or not the entity has its own listener,
                // and is only created on its first dispatch.
                String globalEventListenerClassName = Jape.getSingleton().getParameter("global.event.listener.impl");
                if (globalEventListenerClassName != null) {
                    this.globalListenerHandler = new EventDispatcher.ListenerHandler(globalEventListenerClassName, true);
                }

                Collection listeners = this.entity.getEventListeners();
                if (listeners != null && !listeners.isEmpty()) {
                    if (listeners.size() > 1) {
                        // This exception is caught below and rethrown through
                        // PersistenceError.throwMe.
                        throw new IllegalStateException("Foi definido mais de um event-listener para a entidade \'" + this.entity.getName() + "\'.");
                    }

                    EventListener eventListener = (EventListener)listeners.iterator().next();
                    Map includeMethods = eventListener.getIncludeMethods();
                    Map excludeMethods = eventListener.getExcludeMethods();
                    Iterator ite;
                    Map.Entry temp;
                    Method eventMethod;
                    // An include map takes precedence and the exclude map is then ignored; keys
                    // are callback names, e.g. an include map holding only "afterInsert" leaves
                    // just code 1.
                    if (includeMethods != null) {

                        // Removal goes through the iterator so the map can shrink during the loop;
                        // because this is the one shared map, filtered events also no longer reach
                        // the global listener.
                        for(ite = this.eventMethods.entrySet().iterator(); ite.hasNext(); temp = null) {
                            temp = (Map.Entry)ite.next();
                            eventMethod = (Method)temp.getValue();
                            if (!includeMethods.containsKey(eventMethod.getName())) {
                                ite.remove();
                            }
                        }
                    } else if (excludeMethods != null) {
                        for(ite = this.eventMethods.entrySet().iterator(); ite.hasNext(); temp = null) {
                            temp = (Map.Entry)ite.next();
                            eventMethod = (Method)temp.getValue();
                            if (excludeMethods.containsKey(eventMethod.getName())) {
                                ite.remove();
                            }
                        }
                    }

                    this.listenerHandler = new EventDispatcher.ListenerHandler(eventListener);
                }
            }
        } catch (Exception e) {
            // Reflection, class-loading and configuration failures are all rethrown as persistence
            // errors from the constructor.
            PersistenceError.throwMe(e);
        }

    }

    /**
     * The convenience overloads fill every argument they lack with null and delegate to the
     * six-argument form.
     */
    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper, EntityVO vo, AbstractBMPEntity sourceBmp, Map modifiedFields) throws PersistenceException {
        this.dispatchEvent(when, jdbcWrapper, vo, sourceBmp, modifiedFields, (Map)null);
    }

    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper) throws PersistenceException {
        this.dispatchEvent(when, jdbcWrapper, (EntityVO)null, (AbstractBMPEntity)null, (Map)null, (Map)null);
    }

    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper, EntityVO vo) throws PersistenceException {
        this.dispatchEvent(when, jdbcWrapper, vo, (AbstractBMPEntity)null, (Map)null, (Map)null);
    }

    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper, EntityVO vo, Map transferData) throws PersistenceException {
        this.dispatchEvent(when, jdbcWrapper, vo, (AbstractBMPEntity)null, (Map)null, transferData);
    }

    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper, EntityVO vo, AbstractBMPEntity sourceBmp, Map modifiedFields, Map transferData) throws PersistenceException {
        try {
            Method listenerMethod = (Method)this.eventMethods.get(new Integer(when));
            // An unregistered or filtered code returns without building any event object.
            if (listenerMethod != null) {
                // One event instance goes to both listeners, so state set by the entity listener,
                // such as the consumed flag, is visible to the global listener.
                Object[] eventParam = new Object[]{new PersistenceEvent(vo, when, jdbcWrapper, sourceBmp, modifiedFields, this.targetDAO, transferData)};
                if (this.dataTransformer != null) {
                    listenerMethod.invoke(this.dataTransformer, eventParam);
                } else {
                    // The entity listener always runs before the global one, and an exception from
                    // it prevents the global call.
                    if (this.listenerHandler != null) {
                        listenerMethod.invoke(this.listenerHandler.getListener(), eventParam);
                    }

                    if (this.globalListenerHandler != null) {
                        listenerMethod.invoke(this.globalListenerHandler.getListener(), eventParam);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Unwrapping InvocationTargetException makes the caller see the listener's own
            // exception rather than the reflection wrapper; other throwables pass through as they
            // are.
            Throwable e = throwable;
            if (throwable instanceof InvocationTargetException) {
                e = throwable.getCause();
            }

            PersistenceException.throwMe(e);
        }

    }

    /**
     * Holds a listener that was either supplied by the entity configuration or is loaded lazily by
     * class name.
     */
    private class ListenerHandler {
        private PersistenceEventListener listener;
        private String className;
        private boolean isGlobal;

        /**
         * Used for the global listener; isGlobal only chooses the error message text.
         */
        public ListenerHandler(String className, boolean isGlobal) {
            this.className = className;
            this.isGlobal = isGlobal;
        }

        public ListenerHandler(EventListener eventListener) {
            // A supplied instance is used as is and is not started here; if it is null,
            // getListener loads the class on first use.
            this.listener = eventListener.getListenerInstance();
            this.className = eventListener.getClassName();
        }

        /**
         * Creates and starts the listener on the first call only, so start runs once per lazily
         * loaded instance.
         */
        public PersistenceEventListener getListener() {
            try {
                if (this.listener == null) {
                    this.listener = (PersistenceEventListener) ClasspathUtils.getClassFromContextClassLoader(this.className).newInstance();
                    this.listener.start();
                }
            } catch (Exception e) {
                // Any instantiation or start failure becomes a PersistenceError naming the class
                // and, for entity listeners, the entity.
                String msgError;
                if (this.isGlobal) {
                    msgError = "Erro ao instanciar EventListener Global: " + this.className;
                } else {
                    msgError = "Erro ao instanciar EventListener para a entidade \'" + EventDispatcher.this.entity.getName() + "\' :" + this.className;
                }

                throw new PersistenceError(msgError);
            }

            return this.listener;
        }
    }
}
