/* Stand-in for Minecraft's ServerPlayer: a logged-in player and the connection packets reach it by. */
package net.minecraft.server.level;

import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** Delivers a packet, by channel name and bytes, to this player's client. */
    public final BiConsumer<Identifier, byte[]> connection;

    public ServerPlayer(BiConsumer<Identifier, byte[]> connection) {
        this.connection = connection;
    }
}
