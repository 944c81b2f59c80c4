/*
 * Holds the three runtime settings, which are fixed when the object is built.
 */
package br.com.meldaria.jape.metadata;

public class EntityRuntimeImpl implements EntityRuntime {

    private boolean loadOnFind;
    private int maxResults;
    private int timeout;

    /**
     * The values are stored exactly as given, with no check on their range.
     */
    public EntityRuntimeImpl(final boolean loadOnFind, final int maxResults, final int timeout) {
        this.loadOnFind = loadOnFind;
        this.maxResults = maxResults;
        this.timeout = timeout;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public boolean isLoadOnFind() {
        return loadOnFind;
    }
}
