/* Stand-in for Minecraft's Player: the type player events hand out. */
package net.minecraft.world.entity.player;

public abstract class Player {
}
