// Stand-in for the Velocity proxy, a host program that is not rebuilt here: it loads the plug-in
// named by velocity-plugin.json on the classpath, delivers its events and runs console lines.
package com.renrofen.stubs;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Console lines: "&lt;alias&gt; [args]" runs a command as the console, "connect &lt;name&gt; &lt;ip&gt;" logs a
 * player in, "as &lt;name&gt; &lt;alias&gt; [args]" runs a command as that player, "tab &lt;alias&gt; [args]" prints
 * the command's suggestions, and "quit" stops the proxy. Every message is printed as plain text.
 */
public final class StandInProxy implements ProxyServer, EventManager, CommandManager {

    private static final String USAGE =
            "Usage: <alias> [args] | connect <name> <ip> | as <name> <alias> [args] | tab <alias> [args] | quit";

    private final Path root;
    private final PrintStream out;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSource console = new Source("console");
    private LuckPermsStandIn luckPerms;

    /** The proxy runs in root: the plug-in's data directory is root/plugins/&lt;id&gt;. */
    public StandInProxy(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(""), System.out);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.isBlank()) proxy.console(line);
        }
        proxy.stop();
    }

    /** Registers LuckPerms when its permissions file exists, then loads the plug-in and starts it. */
    public void start() throws Exception {
        Path permissions = root.resolve("plugins/luckperms/permissions.properties");
        if (Files.exists(permissions)) {
            luckPerms = new LuckPermsStandIn(permissions);
            luckPerms.register();
        }
        String json;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("velocity-plugin.json")) {
            if (in == null) throw new IllegalStateException("No velocity-plugin.json on the classpath");
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path dataDirectory = root.resolve("plugins").resolve(field(json, "id"));
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(Class.forName(field(json, "main")));
        register(plugin, plugin);
        fire(new ProxyInitializeEvent());
    }

    public void stop() throws ReflectiveOperationException {
        fire(new ProxyShutdownEvent());
        if (luckPerms != null) LuckPermsStandIn.unregister();
    }

    public void console(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "connect" -> connect(words[1], words[2].trim());
                case "as" -> {
                    Player player = players.get(words[1].toLowerCase());
                    if (player == null) out.println(words[1] + " is not connected.");
                    else run(player, words[2], false);
                }
                case "tab" -> run(console, line.stripLeading().substring(4), true);
                default -> run(console, line.trim(), false);
            }
        } catch (IndexOutOfBoundsException e) {
            out.println(USAGE);
        }
    }

    private void connect(String name, String ip) {
        // The port is fixed at 25565, where Velocity would report the client's own port.
        InetSocketAddress address = new InetSocketAddress(ip, 25565);
        PreLoginEvent event = new PreLoginEvent(() -> address, name);
        fire(event);
        Optional<Component> refusal = event.getResult().getReasonComponent();
        if (refusal.isPresent()) {
            out.println("[" + name + "] kicked: " + plain(refusal.get()));
        } else {
            players.put(name.toLowerCase(), new ConnectedPlayer(name, address));
            out.println(name + " connected from " + ip);
        }
    }

    /** Velocity answers "Unknown command." for an alias nobody registered or a source without permission. */
    private void run(CommandSource source, String text, boolean tab) {
        String[] parts = (text.startsWith("/") ? text.substring(1) : text).split(" ", 2);
        SimpleCommand command = commands.get(parts[0].toLowerCase());
        String[] args = parts.length < 2 ? new String[0]
                : tab ? parts[1].split(" ", -1) : parts[1].trim().split(" +");
        Call call = new Call(source, args);
        if (command == null || !command.hasPermission(call)) source.sendMessage(Component.text("Unknown command."));
        else if (tab) out.println(command.suggest(call));
        else command.execute(call);
    }

    private void fire(Object event) {
        // Unlike Velocity, which runs subscribers asynchronously by PostOrder and returns a
        // future, this stub calls each matching @Subscribe method at once on the caller's thread,
        // listener by listener, and prints any exception.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(listener, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    out.println("Couldn't pass " + event.getClass().getSimpleName() + " to " + listener.getClass().getName());
                    (e.getCause() != null ? e.getCause() : e).printStackTrace(out);
                }
            }
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) throw new IllegalStateException("velocity-plugin.json has no " + name);
        return m.group(1);
    }

    /** Plain text; legacy section codes that a plug-in puts inside a text are left out as a client would. */
    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message).replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "");
    }

    @Override public EventManager getEventManager() { return this; }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public Collection<Player> getAllPlayers() { return List.copyOf(players.values()); }

    /**
     * The plugin argument is ignored, whereas Velocity keys listeners by their plugin.
     */
    @Override public void register(Object plugin, Object listener) { listeners.add(listener); }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            @Override public CommandMeta.Builder plugin(Object plugin) { return this; }
            @Override public CommandMeta build() { return () -> List.of(alias); }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Every command is cast to SimpleCommand, whereas Velocity also accepts other command
        // kinds such as BrigadierCommand and RawCommand.
        for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(), (SimpleCommand) command);
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation { }

    /** The console holds every permission, as Velocity's does. */
    private class Source implements CommandSource {
        final String name;

        Source(String name) { this.name = name; }

        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { out.println("[" + name + "] " + plain(message)); }
    }

    /** A player holds only what LuckPerms grants, as under Velocity with no permissions plug-in. */
    private final class ConnectedPlayer extends Source implements Player {
        private final InetSocketAddress address;

        ConnectedPlayer(String name, InetSocketAddress address) {
            super(name);
            this.address = address;
        }

        @Override public boolean hasPermission(String permission) { return luckPerms != null && luckPerms.has(name, permission); }
        @Override public String getUsername() { return name; }
        @Override public InetSocketAddress getRemoteAddress() { return address; }

        @Override
        public void disconnect(Component reason) {
            players.remove(name.toLowerCase());
            out.println("[" + name + "] disconnected: " + plain(reason));
        }
    }
}
