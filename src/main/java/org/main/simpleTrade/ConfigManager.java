package org.main.simpleTrade;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads config.yml from the plugin's data folder, where the bundled one is written first when it is absent, and
 * turns its MiniMessage texts into components.
 */
public final class ConfigManager {

    private final JavaPlugin plugin;
    private FileConfiguration config;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        plugin.saveDefaultConfig();
        config = plugin.getConfig();
    }

    public int getInt(String path, int fallback) { return config.getInt(path, fallback); }
    public boolean getBoolean(String path, boolean fallback) { return config.getBoolean(path, fallback); }
    public String getString(String path, String fallback) { return config.getString(path, fallback); }
    public double getDouble(String path, double fallback) { return config.getDouble(path, fallback); }

    /**
     * The material named at path, in any case. A missing or unknown name gives the fallback.
     */
    public Material getMaterial(String path, Material fallback) {
        String name = config.getString(path, null);
        if (name == null) return fallback;
        try {
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    /**
     * The MiniMessage text at path as a component. A missing text shows its path.
     */
    public Component text(String path) {
        return text(path, TagResolver.empty());
    }

    public Component text(String path, TagResolver placeholders) {
        return MiniMessage.miniMessage().deserialize(config.getString(path, path), placeholders);
    }

    /**
     * A chat line: the same as text, behind messages.prefix.
     */
    public Component msg(String path) {
        return msg(path, TagResolver.empty());
    }

    public Component msg(String path, TagResolver placeholders) {
        return Component.textOfChildren(text("messages.prefix"), text(path, placeholders));
    }

    /**
     * Placeholders from key, value pairs. The values are inserted as unparsed text, so a player name cannot inject
     * tags.
     */
    public TagResolver ph(String... keysAndValues) {
        TagResolver.Builder builder = TagResolver.builder();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            builder.resolver(Placeholder.unparsed(keysAndValues[i], keysAndValues[i + 1]));
        }
        return builder.build();
    }
}
