/*
 * Records, per thread, the table names updated within the current transaction. The first
 * registration in a transaction creates the thread's map and registers a synchronization that
 * discards the map when the transaction completes, so lookups only reflect that transaction's
 * updates.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.util.TXManagerUtil;

import com.meldaria.util.ThreadLocalsRemover;

import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public class TXUpdateRegistry {
    private static ThreadLocal updatedTables=new ThreadLocal();

    public static boolean isTableUpdatedOnCurrentTX(String tableName) throws Exception{
        // A null map means nothing has been registered on this thread since the last completion.
        return updatedTables.get()!=null&&((Map)updatedTables.get()).containsKey(tableName);
    }

    public static void registryTableUpdate(String tableName)
        throws Exception {

        Transaction tx = TXManagerUtil.lookup().getTransaction();
        // Registration requires an active transaction; otherwise the call fails with
        // IllegalStateException.
        if(tx==null||tx.getStatus()!=Status.STATUS_ACTIVE){
            throw new IllegalStateException("Não existe uma TX aberta.");
        }else{
            Map tables=(Map)updatedTables.get();
            if(tables==null){
                tables=new ThreadLocalsRemover.CleanableMap();
                updatedTables.set(tables);
                // Registered only once, when the map is created; later registrations in the same
                // transaction reuse the map.
                tx.registerSynchronization(new Synchronization(){
                        public void beforeCompletion() {
                             ;
                        }
                        public void afterCompletion(int status) {
                             updatedTables.remove();
                        }
                });
            }
            // The map is used as a set, with null values; registering the same table again has no
            // further effect.
            tables.put(tableName, null);
        }
    }
}
