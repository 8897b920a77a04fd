/* Stand-in for Minecraft's ResourceManager: the files of the loaded datapacks. */
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** Every file under {@code data/<namespace>/<directory>/} whose id ({@code <namespace>:<directory>/…}) passes the filter. */
    Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter);
}
