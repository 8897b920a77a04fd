/*
 * Registers a server reload listener that, on every data reload, reads each JSON file under the
 * formula directory of all namespaces and hands the parsed results to FormulaManager. The event
 * handler adds one Reloader under a fixed id. The Reloader parses files on the background executor
 * into two maps keyed by the same id, waits at the reload barrier, then delivers both maps on the
 * game executor. Nothing is kept between reloads: each run builds fresh maps.
 */
package teldera.util.formula;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

@EventBusSubscriber(modid = "ooformula")
public final class FormulaManagerSetup {

    private static final Identifier ID = Identifier.fromNamespaceAndPath("ooformula", "formula_reloader");

    @SubscribeEvent
    public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
        // The new Reloader holds no state of its own, so every reload starts from empty maps.
        event.addListener(ID, new Reloader());
    }

    /**
     * Formula JSON loader.
     *
     * <p>This reload listener scans all resource packs for JSON files located under
     * {@code <namespace>:formula/**.json}. Each file is parsed into a {@link JsonObject},
     * stored as a raw JSON string, and wrapped into a {@link JsonFormula} instance.</p>
     *
     * <p>All loaded data is delivered to {@link FormulaManager} on the game executor
     * via {@link FormulaManager#applySync(Map, Map)}.</p>
     */
    private static final class Reloader implements PreparableReloadListener {
        private static final Gson GSON = new Gson();
        private static final String DIRECTORY = "formula";
        private static final String SUFFIX = ".json";

        /**
         * Loads all formula definitions from resource packs.
         *
         * @param barrier the reload synchronization barrier
         * @param resources the combined resource manager
         * @param prepBackground executor for async parsing
         * @param gameExecutor executor used to apply the results
         */
        @Override
        public CompletableFuture<Void> reload(
                PreparationBarrier barrier,
                ResourceManager resources,
                Executor prepBackground,
                Executor gameExecutor
        ) {
            return CompletableFuture.supplyAsync(() -> {

                Map<Identifier, IFormula> formulas = new ConcurrentHashMap<>();
                Map<Identifier, String> raw = new ConcurrentHashMap<>();

                // Only paths ending in .json are listed, and the keys still carry the directory
                // prefix and the suffix.
                Map<Identifier, Resource> found = resources.listResources(DIRECTORY, rl -> rl.getPath().endsWith(SUFFIX));

                for (var entry : found.entrySet()) {
                    var fileLoc = entry.getKey();
                    var path = fileLoc.getPath();

                    String formulaName = path.substring(
                            DIRECTORY.length() + 1,
                            path.length() - SUFFIX.length()
                    );

                    // The id keeps the file's namespace, so the same name in two namespaces yields
                    // two separate formulas.
                    var formulaId = Identifier.fromNamespaceAndPath(fileLoc.getNamespace(), formulaName);

                    try (var reader = new InputStreamReader(entry.getValue().open())) {
                        JsonObject json = GSON.fromJson(reader, JsonObject.class);
                        // The stored string is the parsed object written back out by Gson, not the
                        // file's original text.
                        String jsonStr = GSON.toJson(json);

                        formulas.put(formulaId, new JsonFormula(json));
                        raw.put(formulaId, jsonStr);
                    } catch (Exception e) {
                        // One bad file aborts the whole preparation: the future completes
                        // exceptionally, later files are skipped and applySync is never
                        // called for this reload.
                        throw new RuntimeException("Failed to load formula: " + formulaId, e);
                    }
                }

                // After this returns, the chain waits on the barrier until every listener has
                // prepared, then applies both maps on the game executor.
                return new LoadResult(formulas, raw);
            }, prepBackground).thenCompose(barrier::wait).thenAcceptAsync(res -> FormulaManager.applySync(res.formulas, res.raw), gameExecutor);
        }

        /**
         * Container for parsed formula data.
         *
         * @param formulas parsed formula instances
         * @param raw raw JSON representations
         */
        record LoadResult(Map<Identifier, IFormula> formulas, Map<Identifier, String> raw) {}
    }
}
