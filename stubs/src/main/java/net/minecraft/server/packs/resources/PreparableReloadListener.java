/* Stand-in for Minecraft's PreparableReloadListener: one part of a data reload. */
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                                   Executor backgroundExecutor, Executor gameExecutor);

    /** Where every listener's preparation waits until all have prepared. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T prepared);
    }
}
