/*
 * Stand-in for Forge's SimpleChannel: messages registered by class and index, encoded into a
 * packet (protocol version, index, body) that a player's connection carries, and decoded and
 * handled where it arrives.
 */
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class SimpleChannel extends Channel {
    /** Every channel of this program by name: where the host hands a received packet. */
    public static final Map<Identifier, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private final Identifier name;
    private final int version;
    private final VersionTest accepted;
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();
    private final Map<Integer, MessageBuilder<?>> byIndex = new HashMap<>();

    SimpleChannel(Identifier name, int version, VersionTest accepted) {
        this.name = name;
        this.version = version;
        this.accepted = accepted;
        CHANNELS.put(name, this);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index) {
        return new MessageBuilder<>(type, index);
    }

    public void send(Object message, PacketDistributor.PacketTarget target) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeInt(version);
        byType.get(message.getClass()).encode(message, buf);
        target.player().connection.accept(name, buf.toByteArray());
    }

    /** Decodes a packet that arrived on this channel and hands it to its message's consumer. */
    public void receive(byte[] packet, CustomPayloadEvent.Context context) {
        FriendlyByteBuf buf = new FriendlyByteBuf(packet);
        int remote = buf.readInt();
        // Unlike Forge, which compares channel versions once when a player connects, this stub
        // checks the version on every packet and throws instead of refusing the connection.
        if (!accepted.accepts(remote))
            throw new IllegalStateException("Channel " + name + " does not accept protocol version " + remote);
        byIndex.get(buf.readInt()).handle(buf, context);
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<M> type, int index) {
            this.type = type;
            this.index = index;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> consumer) {
            // The consumer later runs at once on the thread that receives the packet, and nothing
            // marks the packet handled; Forge's consumerMainThread queues it onto the main thread
            // instead.
            this.consumer = consumer;
            return this;
        }

        public void add() {
            byType.put(type, this);
            byIndex.put(index, this);
        }

        private void encode(Object message, FriendlyByteBuf buf) {
            buf.writeInt(index);
            encoder.accept(type.cast(message), buf);
        }

        private void handle(FriendlyByteBuf buf, CustomPayloadEvent.Context context) {
            consumer.accept(decoder.apply(buf), context);
        }
    }
}
