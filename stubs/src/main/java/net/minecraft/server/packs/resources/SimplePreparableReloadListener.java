/* Stand-in for Minecraft's SimplePreparableReloadListener: prepare in the background, then apply on the game thread. */
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {

    @Override
    public final CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                                                Executor backgroundExecutor, Executor gameExecutor) {
        // Hands prepare and apply an empty profiler that records nothing, where Minecraft passes a
        // working one.
        return CompletableFuture.supplyAsync(() -> prepare(manager, ProfilerFiller.EMPTY), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(prepared -> apply(prepared, manager, ProfilerFiller.EMPTY), gameExecutor);
    }

    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);
}
