/*
 * Tracks the JDBC statements and result sets opened under one scope so they can all be closed
 * together, and publishes the active scope per thread. registryAsCurrent makes a point current and
 * unregistry puts back whatever point was current before, so the two calls must be paired and
 * nested. close closes every tracked statement and result set, ignoring their errors, then marks
 * the point closed so later add calls fail, and finally notifies the listener.
 */
package br.com.meldaria.jape.dao;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ResourceResetPoint {
    private Map        statements;
    private Collection resultSets;
    /**
     * One current point per thread; getCurrent reads it and returns null when no point is
     * registered on the calling thread.
     */
    private static ThreadLocal currentPoint = new ThreadLocal();
    /**
     * Only one previous point is remembered per instance, so calling registryAsCurrent twice on
     * the same point before unregistry overwrites the outer saved value.
     */
    private ResourceResetPoint oldCurrent;
    private boolean closed;
    private ResourceResetPointListener listener;

    public ResourceResetPoint(ResourceResetPointListener listener) {
        this.statements = new HashMap();
        this.resultSets = new ArrayList();
        this.listener = listener;
    }

    public void addStatement(Statement stm, Integer id) {
        checkClosed();
        statements.put(id, stm);
    }

    private void checkClosed() {
        if (closed) {
            throw new IllegalStateException("ResourceResetPoint is closed!");
        }
    }

    /**
     * Unlike the add methods, this does not call checkClosed, so it also works after close.
     */
    public void removeStatement(Integer id) {
        statements.remove(id);
    }

    public void addResultSet(ResultSet rset) {
        checkClosed();
        resultSets.add(rset);
    }

    public void removeResultSet(ResultSet rset) {
        checkClosed();
        resultSets.remove(rset);
    }

    public void registryAsCurrent() {
        oldCurrent = (ResourceResetPoint) currentPoint.get();
        currentPoint.set(this);
    }

    public void unregistry() {
        if (oldCurrent != null) {
            currentPoint.set(oldCurrent);
        } else {
            // Removing the entry, rather than setting null, clears the thread's slot when there
            // was no outer point.
            currentPoint.remove();
        }
        oldCurrent = null;
    }

    public void close() {
        // Iterates over a copy so that a statement whose close leads back into removeStatement
        // cannot change the map during iteration.
        Map statementsToClose = new HashMap(this.statements);
        Iterator ite = statementsToClose.entrySet().iterator();
        while (ite.hasNext()) {
            try {
                Statement stm = (Statement) ((Map.Entry) ite.next()).getValue();
                stm.close();
            } catch (Exception ignored) {}
        }

        Collection dbMetaRsToClose = new ArrayList(this.resultSets);
        Iterator rito = dbMetaRsToClose.iterator();
        while (rito.hasNext()) {
            try {
                ((ResultSet) rito.next()).close();
            } catch (Exception ignored) {
            }
        }

        // The tracked collections are not cleared; the point only refuses further additions.
        closed = true;
        if (listener != null) {
            listener.closed(this);
        }
    }

    public static ResourceResetPoint getCurrent() {
        return (ResourceResetPoint) currentPoint.get();
    }

    public interface ResourceResetPointListener {
        void closed(ResourceResetPoint point);
    }
}
