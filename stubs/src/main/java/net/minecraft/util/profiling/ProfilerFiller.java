/* Stand-in for Minecraft's ProfilerFiller: this host profiles nothing. */
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
