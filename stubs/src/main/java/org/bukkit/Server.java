// Stand-in for the Paper server: not a Minecraft server. It loads one plugin from its plugin.yml as a server does,
// keeps the players, the tick clock and the commands, and takes console lines (see the README) that drive players.
// After each line one tick passes; what players see is printed as "[name] text".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit's Server, an interface that the server software implements, this is a class that
 * runs one plugin from console lines.
 */
public final class Server {
    private final File root;
    private final PrintStream out;
    private final GlobalRegionScheduler scheduler = new GlobalRegionScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = message -> print("[console] " + plain(message));
    private JavaPlugin plugin;

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        // Each new Server replaces the static one, while Bukkit's setServer throws once a server
        // is set.
        Bukkit.server = this;
    }

    /** Starts with the plugin jar named by the first argument, in the current folder, and reads lines until stop. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.enable(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                server.print("error: " + e);
            }
        }
        server.stop();
    }

    /** Reads plugin.yml from the loader, registers its commands, creates its main class and enables it. */
    public void enable(ClassLoader loader) throws ReflectiveOperationException {
        Map<?, ?> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        ((Map<?, ?>) description.get("commands")).keySet().forEach(name -> commands.put((String) name, new PluginCommand()));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.setEnabled(true);
    }

    /** Disables the plugin as on shutdown; the tasks it queued are dropped and never run. */
    public void stop() {
        plugin.setEnabled(false);
        scheduler.cancelAll();
    }

    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("wait")) {
            for (int ticks = Integer.parseInt(words[1]); ticks > 0; ticks--) scheduler.tick();
            return;
        }
        if (words[0].equals("join")) {
            players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), key -> new Player(this, words[1])).join();
        } else if (words[0].startsWith("/")) {
            dispatch(console, words, 0);
        } else if (words[0].equals("give")) {
            online(words[1]).getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length > 3 ? Integer.parseInt(words[3]) : 1));
        } else if (!words[0].isEmpty()) {
            Player player = online(words[0]);
            String verb = words.length < 2 ? "" : words[1].startsWith("/") ? "/" : words[1];
            switch (verb) {
                case "/" -> dispatch(player, words, 1);
                case "click" -> player.click(Integer.parseInt(words[2]), words.length > 3 && words[3].equals("shift"));
                case "drag" -> player.drag(Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray());
                case "collect" -> player.collect(Integer.parseInt(words[2]));
                case "close" -> player.closeInventory();
                case "quit" -> player.quit();
                case "look" -> player.look();
                default -> throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        // Ticks pass only here and in wait, one after each line, not on a running clock as on a
        // real server.
        scheduler.tick();
    }

    private void dispatch(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) throw new IllegalArgumentException("unknown command: " + label);
        command.execute(sender, label, Arrays.copyOfRange(words, at + 1, words.length));
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public PluginCommand getPluginCommand(String name) {
        // The name must match the plugin.yml key exactly here, while Bukkit's command map looks
        // names up in lower case.
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    public File getPluginsFolder() {
        return new File(root, "plugins");
    }

    public void print(String line) {
        out.println(line);
    }

    /** The plain text, with the command of each clickable part after it in braces. */
    public static String plain(Component component) {
        StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        component.children().forEach(child -> text.append(plain(child)));
        ClickEvent click = component.clickEvent();
        return click == null ? text.toString() : text + " {" + click.value() + "}";
    }
}
