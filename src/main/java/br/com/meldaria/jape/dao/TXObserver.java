/*
 * Lazily created singleton that looks up the transaction manager and holds a map of
 * per-transaction listeners keyed by transaction id. A TXListener collects BMP entity instances by
 * instance id. When its transaction completes, it removes itself from the map, then either
 * passivates every collected instance, if the transaction did not commit, or just forgets them.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.util.TXManagerUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;

public class TXObserver implements Serializable {
    private static TXObserver singleton;
    private Map txListeners;
    private TransactionManager txManager;

    private TXObserver(){
        try{
            this.txManager=TXManagerUtil.lookup();
            this.txListeners=new HashMap();

        }catch (Exception e) {
            PersistenceError.throwMe(e);
        }

    }

    public static TXObserver getSingleton(){
        if(singleton==null){
            singleton=new TXObserver();
        }
        return singleton;
    }

    public void addEntityInstance(AbstractBMPEntity bmp){
    }

    private class TXListener implements Synchronization {
        Map instances;
        Integer txId;

        TXListener(Integer txId) {
            this.instances=new HashMap();
            this.txId=txId;

        }

        public void afterCompletion(int status) {
            txListeners.remove(txId);
            // Any status other than committed, including rolled back or unknown, leads to
            // passivation.
            if(status!=Status.STATUS_COMMITTED){//refresh bmps
                Iterator ite=instances.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry bmpEntry = (Map.Entry) ite.next();
                    AbstractBMPEntity bmp=(AbstractBMPEntity)bmpEntry.getValue();
                    bmp.ejbPassivate();
                }
            }else{
                // On commit the instances are only dropped from the listener; nothing is called on
                // them.
                instances.clear();
            }
        }

        public void beforeCompletion() {
            ;
        }

        void addInstance(AbstractBMPEntity bmp) {
            // Keyed by instance id, so adding the same entity twice keeps a single entry, holding
            // the latest object.
            instances.put(bmp.getInstanceId(), bmp);
        }
    }
}
