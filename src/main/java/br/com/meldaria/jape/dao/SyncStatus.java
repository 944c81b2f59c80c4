/*
 * Serializable holder for one flag saying whether synchronization is needed; the flag is false
 * until set.
 */
package br.com.meldaria.jape.dao;

import java.io.Serializable;

public class SyncStatus implements Serializable {
    private boolean needSync;

    public boolean isNeedSync() {
        return needSync;
    }

    public void setNeedSync(boolean needSync) {
        this.needSync = needSync;
    }
}
