/* Stand-in for Forge's AddReloadListenerEvent: gathers the listeners that a data reload runs. */
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;

public class AddReloadListenerEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public List<PreparableReloadListener> getListeners() { return listeners; }
}
