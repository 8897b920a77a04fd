/*
 * Sends the server's raw JSON formula texts to each player at login, and on the client rebuilds
 * formulas from that text and installs them through FormulaManager.applySync. The channel is built
 * and its single message type registered with index 0 in the static initializer. Encode and decode
 * must stay in the same field order: an int count, then namespace, path and JSON text per entry.
 */
package teldera.util.formula;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

/**
 * Syncs all loaded formulas to clients when they log in.
 */
@Mod.EventBusSubscriber(modid = "ooformula", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FormulaNetwork {

    /**
     * The exact version test accepts only a peer that uses this same number.
     */
    private static final int PROTOCOL = 1;

    static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath("ooformula", "sync"))
            .networkProtocolVersion(PROTOCOL)
            .acceptedVersions(Channel.VersionTest.exact(PROTOCOL))
            .simpleChannel();

    static {
        CHANNEL.messageBuilder(SyncPayload.class, 0)
                .encoder(SyncPayload::encode)
                .decoder(SyncPayload::decode)
                .consumerMainThread(SyncPayload::handle)
                .add();
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Map<Identifier, String> raws = FormulaManager.getAllRawJson();
            // Nothing is sent when the server holds no formulas.
            if (raws.isEmpty()) return;
            CHANNEL.send(new SyncPayload(raws), PacketDistributor.PLAYER.with(player));
        }
    }

    record SyncPayload(Map<Identifier, String> rawJson) {

        static void encode(SyncPayload payload, FriendlyByteBuf buf) {
            // The count prefix tells decode how many triples to read.
            buf.writeInt(payload.rawJson.size());
            for (var e : payload.rawJson.entrySet()) {
                buf.writeUtf(e.getKey().getNamespace());
                buf.writeUtf(e.getKey().getPath());
                buf.writeUtf(e.getValue());
            }
        }

        static SyncPayload decode(FriendlyByteBuf buf) {
            int count = buf.readInt();
            Map<Identifier, String> raw = new HashMap<>();
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so namespace is read before path,
                // matching the write order in encode.
                Identifier id = Identifier.fromNamespaceAndPath(buf.readUtf(), buf.readUtf());
                raw.put(id, buf.readUtf());
            }
            return new SyncPayload(raw);
        }

        static void handle(SyncPayload payload, CustomPayloadEvent.Context context) {
            // A payload arriving on the server side is ignored.
            if (!context.isClientSide()) return;
            // parse raw JSON into IFormula on the client
            var gson = new Gson();
            Map<Identifier, IFormula> formulas = new HashMap<>();
            for (var e : payload.rawJson.entrySet()) {
                formulas.put(e.getKey(), new JsonFormula(gson.fromJson(e.getValue(), JsonObject.class)));
            }
            // Both client maps are replaced wholesale, so formulas the server lacks disappear on
            // the client.
            FormulaManager.applySync(formulas, payload.rawJson);
        }
    }
}
