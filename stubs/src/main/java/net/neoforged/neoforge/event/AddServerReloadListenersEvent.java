/* Stand-in for NeoForge's AddServerReloadListenersEvent: gathers the listeners that a data reload runs, each under an id. */
package net.neoforged.neoforge.event;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public class AddServerReloadListenersEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        listeners.put(id, listener);
    }

    public Collection<PreparableReloadListener> getListeners() { return listeners.values(); }
}
