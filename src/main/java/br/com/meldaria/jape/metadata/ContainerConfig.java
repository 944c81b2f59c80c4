/*
 * Read-only container settings: the refresh rate for commit type D, and size and idle limits for
 * the entity and instance caches.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;

public interface ContainerConfig extends Serializable {

    int getCommitTypeDRefreshRate();

    int getEntityCacheMaxIdle();

    int getEntityCacheMaxSize();

    int getInstanceCacheMaxSize();
}
