package teldera.util.formula;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Manages the {@code data/<namespace>/formula/<name>.json} resource hierarchy.
 * <p>
 * Resource path: {@code formula/<path>.json} → ID {@code <namespace>:<path>}
 * <p>
 * Use {@link #get(Identifier)} to retrieve loaded formulas, or
 * {@link #getAllRawJson()} for sync to clients.
 */
@Mod.EventBusSubscriber(modid = "ooformula", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FormulaManager {

    private static volatile Map<Identifier, IFormula> MAP = Map.of();
    /** Raw JSON content per formula, used for network synchronization. */
    private static volatile Map<Identifier, String> RAW = Map.of();

    // ---- Public API ----

    /** Returns the formula for the given ID, or throws if not found. */
    public static IFormula get(Identifier id) {
        IFormula f = MAP.get(id);
        if (f == null) throw new IllegalArgumentException("Unknown formula: " + id);
        return f;
    }
    /** Returns the formula for the given ID, or null if not found. */
    public static IFormula getOrNull(Identifier id) { return MAP.get(id); }
    /** Returns true if the given ID is loaded. */
    public static boolean contains(Identifier id) { return MAP.containsKey(id); }
    /** Returns an unmodifiable view of all loaded formulas. */
    public static Map<Identifier, IFormula> getAll() { return Collections.unmodifiableMap(MAP); }
    /** Returns an unmodifiable view of all raw JSON (for network sync). */
    public static Map<Identifier, String> getAllRawJson() { return Collections.unmodifiableMap(RAW); }

    /** Applies a synced formula set received from the server. */
    public static void applySync(Map<Identifier, IFormula> formulas, Map<Identifier, String> raw) {
        MAP = formulas;
        RAW = raw;
    }

    // ============ Loading ============

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new Reloader());
    }

    private static final class Reloader extends SimplePreparableReloadListener<Reloader.Result> {
        private static final Gson GSON = new Gson();
        private static final String DIRECTORY = "formula";
        private static final String SUFFIX = ".json";

        record Result(Map<Identifier, IFormula> formulas, Map<Identifier, String> raw) {}

        @Override
        protected Result prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
            Map<Identifier, IFormula> formulas = new ConcurrentHashMap<>();
            Map<Identifier, String> raw = new ConcurrentHashMap<>();

            Map<Identifier, Resource> resources = resourceManager.listResources(DIRECTORY,
                    rl -> rl.getPath().endsWith(SUFFIX));

            for (var entry : resources.entrySet()) {
                Identifier fileLoc = entry.getKey();
                String path = fileLoc.getPath();
                // "formula/<name>.json" -> "<name>"
                String formulaName = path.substring(DIRECTORY.length() + 1, path.length() - SUFFIX.length());
                Identifier formulaId = Identifier.fromNamespaceAndPath(fileLoc.getNamespace(), formulaName);
                try (var reader = new InputStreamReader(entry.getValue().open())) {
                    JsonObject root = GSON.fromJson(reader, JsonObject.class);
                    String jsonStr = GSON.toJson(root);
                    formulas.put(formulaId, new JsonFormula(root));
                    raw.put(formulaId, jsonStr);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to load formula: " + formulaId, e);
                }
            }
            return new Result(formulas, raw);
        }

        @Override
        protected void apply(Result result, ResourceManager resourceManager, ProfilerFiller profiler) {
            MAP = result.formulas;
            RAW = result.raw;
        }
    }
}
