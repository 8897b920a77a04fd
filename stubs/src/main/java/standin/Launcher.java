/*
 * Stand-in for the game host, a Forge or NeoForge server with one client, doing the host's part
 * and no more. It finds the mod through its mods.toml on the class path, constructs the @Mod
 * class, registers the event subscribers' static @SubscribeEvent methods, posts the reload event
 * and runs the reload listeners over the datapack folders given. For forge it then registers the
 * commands, logs in one player whose client loads the mod again in a class loader of its own, and
 * runs the command lines read from standard input ("suggest <partial command>" lists completions).
 *
 * Usage: Launcher forge|neoforge <datapack folder>...
 */
package standin;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.SimpleChannel;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

public final class Launcher {

    /** What one mod loader looks for: its metadata file and its annotations. */
    private record ModLoader(String modsToml, Class<? extends Annotation> mod,
                             Class<? extends Annotation> subscriber, Class<? extends Annotation> subscribe) {}

    private static final Map<String, ModLoader> LOADERS = Map.of(
            "forge", new ModLoader("META-INF/mods.toml", net.minecraftforge.fml.common.Mod.class,
                    net.minecraftforge.fml.common.Mod.EventBusSubscriber.class,
                    net.minecraftforge.eventbus.api.listener.SubscribeEvent.class),
            "neoforge", new ModLoader("META-INF/neoforge.mods.toml", net.neoforged.fml.common.Mod.class,
                    net.neoforged.fml.common.EventBusSubscriber.class,
                    net.neoforged.bus.api.SubscribeEvent.class));

    private final List<Method> handlers = new ArrayList<>();

    /** Loads the mod, as the named loader does, from the class loader that loaded this class. */
    public Launcher(String loaderName) throws Exception {
        ModLoader loader = LOADERS.get(loaderName);
        ClassLoader classes = Launcher.class.getClassLoader();
        URL toml = classes.getResource(loader.modsToml());
        if (toml == null) throw new IllegalStateException("No " + loader.modsToml() + " on the class path");
        Set<String> modIds = new HashSet<>();
        try (InputStream in = toml.openStream()) {
            // Every modId = "…" line counts here, dependency entries included, whereas FML reads
            // the TOML and takes mod ids only from the [[mods]] tables.
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) modIds.add(m.group(1));
        }
        // Only a mod unpacked into a folder on the class path can be walked here; FML also loads
        // mods packed in jars.
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.map(f -> root.relativize(f).toString()).filter(f -> f.endsWith(".class"))
                    .map(f -> f.substring(0, f.length() - 6).replace('/', '.')).sorted().toList();
        }
        for (String name : names) {
            Class<?> type = Class.forName(name, false, classes);
            Annotation mod = type.getAnnotation(loader.mod());
            // The @Mod class must have a public no-argument constructor here, whereas NeoForge can
            // also hand a mod constructor its event bus, mod container or dist.
            if (mod != null && modIds.contains(attribute(mod, "value"))) type.getConstructor().newInstance();
            Annotation subscriber = type.getAnnotation(loader.subscriber());
            // The Forge bus attribute is never read, so MOD-bus and FORGE-bus subscribers share
            // one list and see every posted event; Forge splits them between the mod's own bus and
            // the game bus.
            if (subscriber != null && modIds.contains(attribute(subscriber, "modid"))) {
                Class.forName(name, true, classes);
                for (Method method : type.getMethods())
                    if (Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(loader.subscribe()))
                        handlers.add(method);
            }
        }
    }

    private static Object attribute(Annotation annotation, String name) throws ReflectiveOperationException {
        return annotation.annotationType().getMethod(name).invoke(annotation);
    }

    /** Hands the event to every registered handler that takes its type. */
    public void post(Object event) throws ReflectiveOperationException {
        for (Method handler : handlers)
            if (handler.getParameterTypes()[0].isInstance(event)) handler.invoke(null, event);
    }

    /** The client's end of the connection: hands a packet to the channel it was sent on. */
    public void receive(String channel, byte[] packet) {
        SimpleChannel.CHANNELS.get(Identifier.parse(channel)).receive(packet, new CustomPayloadEvent.Context(true));
    }

    public static void main(String[] args) throws Exception {
        int status = run(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        if (status != 0) System.exit(status);
    }

    /** Starts the host; returns the exit status. */
    public static int run(String[] args, BufferedReader in, PrintStream out) throws Exception {
        if (args.length == 0 || !LOADERS.containsKey(args[0])) {
            out.println("Usage: Launcher forge|neoforge <datapack folder>...");
            return 2;
        }
        boolean forge = args[0].equals("forge");
        List<Path> packs = Arrays.stream(args, 1, args.length).map(Path::of).toList();
        Launcher server = new Launcher(args[0]);

        Collection<PreparableReloadListener> listeners;
        if (forge) {
            AddReloadListenerEvent event = new AddReloadListenerEvent();
            server.post(event);
            listeners = event.getListeners();
        } else {
            AddServerReloadListenersEvent event = new AddServerReloadListenersEvent();
            server.post(event);
            listeners = event.getListeners();
        }
        try {
            reload(listeners, packs);
        } catch (CompletionException e) {
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) out.println(cause);
            return 1;
        }
        out.println("Loaded formulas: " + formulaIds(Launcher.class.getClassLoader()));
        // For neoforge the host stops after the reload, while a NeoForge server would go on to
        // register commands and accept players.
        if (!forge) return 0;

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        server.post(new RegisterCommandsEvent(dispatcher));

        // The client shares this JVM but defines its own copies of the mod's classes, so its
        // static state stays apart from the server's, as a separate client process would keep it.
        ClassLoader clientClasses = new ClientClassLoader(Launcher.class.getClassLoader());
        Class<?> clientType = clientClasses.loadClass(Launcher.class.getName());
        Object client = clientType.getConstructor(String.class).newInstance(args[0]);
        Method receive = clientType.getMethod("receive", String.class, byte[].class);
        // Packets reach the client on the sending thread before send returns, whereas a real
        // connection hands them over later on the client's own network thread.
        server.post(new PlayerEvent.PlayerLoggedInEvent(new ServerPlayer((channel, packet) -> {
            try {
                receive.invoke(client, channel.toString(), packet);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        })));
        out.println("Client formulas: " + formulaIds(clientClasses));

        CommandSourceStack source = new CommandSourceStack(out);
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                if (line.startsWith("suggest ")) out.println(dispatcher.suggest(line.substring(8).replaceFirst("^/", ""), source));
                else dispatcher.execute(line.replaceFirst("^/", ""), source);
            } catch (RuntimeException e) {
                out.println(e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Runs each listener's reload over the datapack folders and waits for all of them, the calling
     * thread serving as the game thread; throws the first failure.
     */
    static void reload(Collection<PreparableReloadListener> listeners, List<Path> packs) throws InterruptedException {
        ResourceManager resources = (directory, filter) -> listResources(packs, directory, filter);
        BlockingQueue<Runnable> gameThread = new LinkedBlockingQueue<>();
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger preparing = new AtomicInteger(listeners.size());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T prepared) {
                if (preparing.decrementAndGet() == 0) allPrepared.complete(null);
                return allPrepared.thenApply(ready -> prepared);
            }
        };
        CompletableFuture<Void> done = new CompletableFuture<>();
        CompletableFuture.allOf(listeners.stream()
                .map(l -> l.reload(barrier, resources, ForkJoinPool.commonPool(), gameThread::add)
                        .whenComplete((v, e) -> { if (e != null) done.completeExceptionally(e); }))
                .toArray(CompletableFuture[]::new)).thenRun(() -> done.complete(null));
        while (!done.isDone()) {
            Runnable task = gameThread.poll(10, TimeUnit.MILLISECONDS);
            if (task != null) task.run();
        }
        done.join();
    }

    /** The files {@code <pack>/data/<namespace>/<directory>/…}, later packs overriding earlier ones. */
    private static Map<Identifier, Resource> listResources(List<Path> packs, String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new HashMap<>();
        for (Path pack : packs) {
            Path data = pack.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                files.filter(Files::isRegularFile).map(data::relativize).filter(f -> f.getNameCount() > 1).forEach(f -> {
                    String path = f.subpath(1, f.getNameCount()).toString();
                    Identifier id = Identifier.fromNamespaceAndPath(f.getName(0).toString(), path);
                    if (path.startsWith(directory + "/") && filter.test(id)) found.put(id, new Resource(data.resolve(f)));
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    /** The ids that the mod's FormulaManager, as loaded by {@code classes}, holds. */
    private static Set<String> formulaIds(ClassLoader classes) throws ReflectiveOperationException {
        Map<?, ?> all = (Map<?, ?>) classes.loadClass("teldera.util.formula.FormulaManager").getMethod("getAll").invoke(null);
        return all.keySet().stream().map(Object::toString).collect(Collectors.toCollection(TreeSet::new));
    }

    /** The client's class loader: reads the same class files, but defines its own classes from them. */
    private static final class ClientClassLoader extends ClassLoader {
        private final ClassLoader files;

        ClientClassLoader(ClassLoader files) {
            super("client", ClassLoader.getPlatformClassLoader());
            this.files = files;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try (InputStream in = files.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                byte[] code = in.readAllBytes();
                return defineClass(name, code, 0, code.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        protected URL findResource(String name) {
            return files.getResource(name);
        }

        @Override
        protected Enumeration<URL> findResources(String name) throws IOException {
            return files.getResources(name);
        }
    }
}
