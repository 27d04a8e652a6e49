/*
 * Runs a two-player item trade on a Paper server that schedules work per region and per entity. A
 * player sends a request with /trade, and the target accepts either by /tradeaccept or by sending
 * a /trade back, which starts a session with two 54-slot windows. Each window shows the holder's
 * own nine offer slots on the left and a read-only copy of the partner's nine on the right. Edits
 * to the left slots are copied into the partner's window on the next tick. When both players have
 * accepted, a global repeating task counts down and then swaps the offers; cancelling, closing the
 * window, quitting or disabling the plugin hands each offer back instead. Work that touches a
 * player is sent to that player's own scheduler, while the concurrent maps and each session's lock
 * hold the state that several threads read.
 */
package org.main.simpleTrade;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * The plugin is its own event listener, and all of its state is held in memory in the maps below.
 * Request, block and toggle state is keyed by player UUID.
 */
public final class SimpleTrade extends JavaPlugin implements Listener {

    /**
     * Created in onEnable; every message, material and setting below is read through it at the
     * moment it is used.
     */
    private ConfigManager cfg;

    // Request map: requester -> target
    private final Map<UUID, UUID> tradingRequestMap = new ConcurrentHashMap<>();
    // Request timeout per requester
    private final Map<UUID, ScheduledTask> requestTimeoutTask = new ConcurrentHashMap<>();
    // Active session by player UUID (shared reference for both)
    private final Map<UUID, TradeSession> sessions = new ConcurrentHashMap<>();
    // Players who disabled all trades
    private final Set<UUID> globalTradeDisabled = ConcurrentHashMap.newKeySet();
    // Blocking map: owner -> set(blockedFrom)
    private final Map<UUID, Set<UUID>> blockedPlayers = new ConcurrentHashMap<>();

    // -------------------- Config helpers --------------------
    private int requestTimeoutSeconds() { return cfg.getInt("settings.request_timeout_seconds", 60); }
    /**
     * Read when both players have accepted. The countdown runs once per second, so the default 5
     * sends ticks showing 4, 3, 2 and 1 and swaps the items on the fifth run.
     */
    private int acceptCountdownSeconds() { return cfg.getInt("settings.accept_countdown_seconds", 5); }

    /**
     * The other_ flags tell the partner about an accept change and the self_ flags tell the
     * clicker; accept_reset applies only when Change actually cleared an accept, and cancel_actor
     * adds a line naming who cancelled.
     */
    private boolean notifyOtherAccept() { return cfg.getBoolean("settings.notifications.other_accept", true); }
    private boolean notifyOtherUnaccept() { return cfg.getBoolean("settings.notifications.other_unaccept", true); }
    private boolean notifySelfAccept() { return cfg.getBoolean("settings.notifications.self_accept", false); }
    private boolean notifySelfUnaccept() { return cfg.getBoolean("settings.notifications.self_unaccept", true); }
    private boolean notifyAcceptReset() { return cfg.getBoolean("settings.notifications.accept_reset", true); }
    private boolean notifyCancelActor() { return cfg.getBoolean("settings.notifications.cancel_actor", true); }

    /**
     * only_top_inventory limits the click sound to clicks inside the trade window rather than in
     * the player's own inventory below it.
     */
    private boolean clickSoundEnabled() { return cfg.getBoolean("settings.gui.click_sound.enabled", true); }
    private boolean clickSoundOnlyTop() { return cfg.getBoolean("settings.gui.click_sound.only_top_inventory", true); }
    /**
     * The name goes through resolveSound, so a missing or unknown value falls back to the default
     * arrow-hit sound.
     */
    private String clickSoundName() { return cfg.getString("settings.gui.click_sound.sound", "ENTITY_ARROW_HIT_PLAYER"); }
    private double clickSoundVolume() { return cfg.getDouble("settings.gui.click_sound.volume", 1.0); }
    private double clickSoundPitch() { return cfg.getDouble("settings.gui.click_sound.pitch", 1.5); }

    @Override
    public void onEnable() {
        // Config must be loaded before the listener and commands are registered, because both read
        // messages from it as soon as they run.
        cfg = new ConfigManager(this);
        cfg.load();

        // Registers the four handlers marked with EventHandler further down.
        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null for a command not declared in the plugin descriptor, so a
        // missing declaration stops the enable with an exception here.
        Objects.requireNonNull(getCommand("trade")).setExecutor(new TradeCommand());
        Objects.requireNonNull(getCommand("tradeaccept")).setExecutor(new TradeAcceptCommand());
        Objects.requireNonNull(getCommand("tradedeny")).setExecutor(new TradeDenyCommand());
        Objects.requireNonNull(getCommand("tradecancel")).setExecutor(new TradeCancelCommand());
        Objects.requireNonNull(getCommand("tradeblock")).setExecutor(new TradeBlockCommand());
        Objects.requireNonNull(getCommand("tradetoggle")).setExecutor(new TradeToggleCommand());

        getLogger().info("SimpleTrade enabled");
    }

    @Override
    public void onDisable() {
        // Cancel timeouts
        for (ScheduledTask task : requestTimeoutTask.values()) {
            // Cancelling the timeouts first keeps any of them from firing against the request map
            // as it is cleared.
            if (task != null) task.cancel();
        }
        requestTimeoutTask.clear();
        tradingRequestMap.clear();

        // Cancel sessions and refund items
        Set<TradeSession> uniq = new HashSet<>(sessions.values());
        // Each session is stored under both players' ids, so the set removes the duplicate; a null
        // actor means no "cancelled by" line is sent. Because the plugin already reports itself
        // disabled, runOn performs each refund directly.
        for (TradeSession s : uniq) {
            cancelTrade(s, cfg.msg("messages.session.cancelled_plugin_disable"), null, null);
        }
        getLogger().info("SimpleTrade disabled");
    }

    // -------------------- Scheduler helpers --------------------
    private void runOn(Player player, Runnable action) {
        if (player == null) return;
        // Runs on the thread that owns the player, where that player's inventory and messages are
        // handled. A null player is ignored, and no retired callback is given. While the plugin is
        // disabling no task would run, so the action runs at once.
        if (!isEnabled()) {
            action.run();
            return;
        }
        // The boolean result of execute is not checked, so a caller gets no signal when the action
        // was not scheduled.
        player.getScheduler().execute(this, action, null, 0L);
    }

    private void runGlobal(Consumer<ScheduledTask> action) {
        // The action runs on the global region thread on a later tick; it receives its own task
        // handle.
        Bukkit.getGlobalRegionScheduler().run(this, action);
    }

    private ScheduledTask runGlobalRepeating(Consumer<ScheduledTask> action, long initialDelayTicks, long periodTicks) {
        // Delays are in ticks, 20 per second at normal speed; the returned task is kept so the
        // caller can cancel it.
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, action, initialDelayTicks, periodTicks);
    }

    private Player getOnline(UUID uuid) {
        // Returns null both for a null id and for a player who is offline, and callers treat null
        // as "gone".
        return uuid == null ? null : Bukkit.getPlayer(uuid);
    }

    // -------------------- Sound helpers --------------------
    private Sound resolveSound(String input, Sound fallback) {
        // Two lookups are tried in turn, and the fallback is returned when neither finds a sound.
        if (input == null || input.isBlank()) return fallback;

        try {
            // The reflective valueOf call resolves a constant name such as
            // ENTITY_ARROW_HIT_PLAYER; any failure here, including an unknown name, falls through
            // to the registry lookup.
            Method m = Sound.class.getMethod("valueOf", String.class);
            Object v = m.invoke(null, input);
            if (v instanceof Sound s) return s;
        } catch (Throwable ignored) {
        }

        try {
            // NamespacedKey.fromString returns null for text that is not a valid key, so an
            // uppercase constant name that failed above ends at the fallback; a key written
            // without a namespace defaults to minecraft.
            NamespacedKey key = NamespacedKey.fromString(input);
            if (key == null) return fallback;

            Sound s = Registry.SOUNDS.get(key);
            return s == null ? fallback : s;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private void playGuiClickSound(Player player) {
        // The settings are read on every click, so a config change takes effect without rebuilding
        // anything.
        if (!clickSoundEnabled()) return;
        Sound sound = resolveSound(clickSoundName(), Sound.ENTITY_ARROW_HIT_PLAYER);
        float volume = (float) clickSoundVolume();
        float pitch = (float) clickSoundPitch();

        // The sound is played on the player's own thread at their current location.
        runOn(player, () -> player.playSound(player.getLocation(), sound, volume, pitch));
    }

    // -------------------- Commands --------------------
    private class TradeCommand implements CommandExecutor {
        /**
         * Sends a request from the sender to the named player, or starts the session at once when
         * that player already has a pending request to the sender. Every path returns true, so the
         * server never prints the command's usage text.
         */
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_trade"));
                return true;
            }

            // getPlayerExact needs the full name rather than a prefix.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_found"));
                return true;
            }
            if (target.equals(player)) {
                player.sendMessage(cfg.msg("messages.errors.cannot_trade_self"));
                return true;
            }

            UUID pId = player.getUniqueId();
            UUID tId = target.getUniqueId();

            // Active session checks
            if (sessions.containsKey(pId) || sessions.containsKey(tId)) {
                player.sendMessage(cfg.msg("messages.errors.already_active_trade"));
                return true;
            }

            // Global disabled
            if (isTradeGloballyDisabled(pId)) {
                player.sendMessage(cfg.msg("messages.errors.your_trades_globally_disabled"));
                return true;
            }
            if (isTradeGloballyDisabled(tId)) {
                player.sendMessage(cfg.msg("messages.errors.other_trades_globally_disabled"));
                return true;
            }

            // Blocking check
            if (isBlocked(tId, pId)) {
                player.sendMessage(cfg.msg("messages.errors.blocked_by_other"));
                return true;
            }

            // Mutual request
            UUID prevRequester = tradingRequestMap.get(tId);
            // A mutual request counts as acceptance. Example: A runs /trade B, then B runs /trade
            // A; here pId is B and the map holds A to B, so the session starts with B as p0 and A
            // as p1.
            if (prevRequester != null && prevRequester.equals(pId)) {
                // start session immediately
                clearRequest(pId);
                clearRequest(tId);

                // startSession throws if either player is offline; both were checked online above.
                TradeSession session = startSession(pId, tId);
                player.sendMessage(cfg.msg("messages.session.started_self", cfg.ph("target", target.getName())));
                target.sendMessage(cfg.msg("messages.session.started_target", cfg.ph("sender", player.getName())));

                // p0 gets inv0 and p1 gets inv1, each opened on its owner's thread.
                runOn(player, () -> player.openInventory(session.inv0));
                runOn(target, () -> target.openInventory(session.inv1));
                return true;
            }

            // Normal first request
            clearRequest(pId);
            // A player has at most one outgoing request: clearRequest above cancelled the old one
            // and its timeout, so the new entry replaces it, while one target may hold requests
            // from many senders.
            tradingRequestMap.put(pId, tId);

            // The value is in seconds and becomes ticks below, so the default 60 gives a delay of
            // 1200 ticks.
            int timeout = requestTimeoutSeconds();
            player.sendMessage(cfg.msg("messages.trade_request.sent", cfg.ph("target", target.getName(), "seconds", String.valueOf(timeout))));

            // The timeout runs on the requester's scheduler and does nothing unless the entry
            // still names this same target, so a request answered or replaced meanwhile is left
            // alone.
            ScheduledTask task = player.getScheduler().runDelayed(SimpleTrade.this, st -> {
                UUID currentTarget = tradingRequestMap.get(pId);
                if (tId.equals(currentTarget)) {
                    tradingRequestMap.remove(pId);
                    requestTimeoutTask.remove(pId);

                    player.sendMessage(cfg.msg("messages.trade_request.expired_sender", cfg.ph("target", target.getName())));

                    Player t = getOnline(tId);
                    // The target may have left since the request; the notice is sent on the
                    // target's own thread.
                    if (t != null && t.isOnline()) {
                        runOn(t, () -> t.sendMessage(cfg.msg("messages.trade_request.expired_target", cfg.ph("sender", player.getName()))));
                    }
                }
            }, null, timeout * 20L);

            // If null, we just proceed without timeout.
            if (task != null) {
                requestTimeoutTask.put(pId, task);
            }

            // The chat line is built from three config texts; the two buttons run /tradeaccept or
            // /tradedeny with the sender's name, which those commands take as their single
            // argument.
            Component base = cfg.msg("messages.trade_request.received_base", cfg.ph("sender", player.getName()));
            Component accept = cfg.text("messages.trade_request.received_accept_button")
                    .clickEvent(ClickEvent.runCommand("/tradeaccept " + player.getName()));
            Component sep = cfg.text("messages.trade_request.received_separator");
            Component deny = cfg.text("messages.trade_request.received_deny_button")
                    .clickEvent(ClickEvent.runCommand("/tradedeny " + player.getName()));

            target.sendMessage(base.append(accept).append(sep).append(deny));
            return true;
        }
    }

    /**
     * Handles /tradeaccept with the requester's name. The session, toggle and block checks are run
     * again because any of them may have changed after the request was sent.
     */
    private class TradeAcceptCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_tradeaccept"));
                return true;
            }

            Player requester = Bukkit.getPlayerExact(args[0]);
            if (requester == null || !requester.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_online"));
                return true;
            }

            UUID requesterId = requester.getUniqueId();
            UUID playerId = player.getUniqueId();
            // Requests are keyed by requester, so the entry must exist and name this player.
            UUID pending = tradingRequestMap.get(requesterId);
            if (pending == null || !pending.equals(playerId)) {
                player.sendMessage(cfg.msg("messages.errors.no_request_from_player"));
                return true;
            }

            if (sessions.containsKey(playerId) || sessions.containsKey(requesterId)) {
                player.sendMessage(cfg.msg("messages.errors.already_active_trade"));
                return true;
            }
            if (isTradeGloballyDisabled(playerId)) {
                player.sendMessage(cfg.msg("messages.errors.your_trades_globally_disabled"));
                return true;
            }
            if (isTradeGloballyDisabled(requesterId)) {
                player.sendMessage(cfg.msg("messages.errors.other_trades_globally_disabled"));
                return true;
            }
            // Both block directions are checked here: first whether the accepter blocked the
            // requester, then the reverse.
            if (isBlocked(playerId, requesterId)) {
                player.sendMessage(cfg.msg("messages.errors.you_blocked_other"));
                return true;
            }
            if (isBlocked(requesterId, playerId)) {
                player.sendMessage(cfg.msg("messages.errors.blocked_by_other"));
                return true;
            }

            // The accepter's own outgoing request, if any, is dropped along with the one being
            // accepted.
            clearRequest(requesterId);
            clearRequest(playerId);

            // The requester becomes p0 and gets inv0; the accepter becomes p1.
            TradeSession session = startSession(requesterId, playerId);
            requester.sendMessage(cfg.msg("messages.session.started_self", cfg.ph("target", player.getName())));
            player.sendMessage(cfg.msg("messages.session.started_target", cfg.ph("sender", requester.getName())));

            runOn(requester, () -> requester.openInventory(session.inv0));
            runOn(player, () -> player.openInventory(session.inv1));
            return true;
        }
    }

    /**
     * Handles /tradedeny with the requester's name: drops the request without starting a session,
     * and clearing playerId also withdraws any request the denier had sent.
     */
    private class TradeDenyCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_tradedeny"));
                return true;
            }

            Player requester = Bukkit.getPlayerExact(args[0]);
            if (requester == null || !requester.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_online"));
                return true;
            }

            UUID requesterId = requester.getUniqueId();
            UUID playerId = player.getUniqueId();
            UUID pending = tradingRequestMap.get(requesterId);
            if (pending == null || !pending.equals(playerId)) {
                player.sendMessage(cfg.msg("messages.errors.no_request_from_player"));
                return true;
            }

            clearRequest(requesterId);
            clearRequest(playerId);

            player.sendMessage(cfg.msg("messages.trade_request.denied_self", cfg.ph("sender", requester.getName())));
            requester.sendMessage(cfg.msg("messages.trade_request.denied_sender", cfg.ph("target", player.getName())));
            return true;
        }
    }

    /**
     * Handles /tradecancel with the target's name: withdraws the sender's own pending request. The
     * target's outgoing request to anyone is cleared as well.
     */
    private class TradeCancelCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_tradecancel"));
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_online"));
                return true;
            }

            UUID pId = player.getUniqueId();
            UUID tId = target.getUniqueId();

            UUID pending = tradingRequestMap.get(pId);
            if (pending == null || !pending.equals(tId)) {
                player.sendMessage(cfg.msg("messages.errors.no_pending_request_to_player"));
                return true;
            }

            clearRequest(pId);
            clearRequest(tId);

            player.sendMessage(cfg.msg("messages.trade_request.cancelled_sender", cfg.ph("target", target.getName())));
            target.sendMessage(cfg.msg("messages.trade_request.cancelled_target", cfg.ph("sender", player.getName())));
            return true;
        }
    }

    /**
     * Handles /tradeblock with a name as a toggle: a second use on the same player unblocks them.
     * The target must be online either way, and no session or pending request is touched.
     */
    private class TradeBlockCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_tradeblock"));
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_online"));
                return true;
            }
            if (target.equals(player)) {
                player.sendMessage(cfg.msg("messages.errors.cannot_block_self"));
                return true;
            }

            UUID owner = player.getUniqueId();
            UUID other = target.getUniqueId();

            // The set is created on first use and stays in the map even after it empties; it is a
            // concurrent set because command and event threads read it.
            Set<UUID> blocked = blockedPlayers.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
            if (blocked.contains(other)) {
                blocked.remove(other);
                player.sendMessage(cfg.msg("messages.block.unblocked", cfg.ph("target", target.getName())));
            } else {
                blocked.add(other);
                player.sendMessage(cfg.msg("messages.block.blocked", cfg.ph("target", target.getName())));
            }
            return true;
        }
    }

    /**
     * Handles /tradetoggle, which takes no arguments and flips whether the sender takes part in
     * trades at all.
     */
    private class TradeToggleCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }

            UUID id = player.getUniqueId();
            if (globalTradeDisabled.contains(id)) {
                globalTradeDisabled.remove(id);
                player.sendMessage(cfg.msg("messages.toggle.enabled"));
            } else {
                globalTradeDisabled.add(id);
                player.sendMessage(cfg.msg("messages.toggle.disabled"));
            }
            return true;
        }
    }

    /**
     * Removes the player's outgoing request and cancels its timeout; for an id with no request
     * both removals find nothing.
     */
    private void clearRequest(UUID requesterId) {
        tradingRequestMap.remove(requesterId);
        ScheduledTask task = requestTimeoutTask.remove(requesterId);
        if (task != null) task.cancel();
    }

    private boolean isTradeGloballyDisabled(UUID uuid) {
        return globalTradeDisabled.contains(uuid);
    }

    /**
     * True when owner has blocked from; the lookup is one-way, so isBlocked(a, b) and isBlocked(b,
     * a) differ.
     */
    private boolean isBlocked(UUID owner, UUID from) {
        Set<UUID> set = blockedPlayers.get(owner);
        return set != null && set.contains(from);
    }

    // -------------------- GUI items --------------------
    private final static int[] SELF_TRADE_SLOTS_LEFT = {10, 11, 12, 19, 20, 21, 28, 29, 30};
    /**
     * Slots in a 54-slot window count row times 9 plus column from 0, so slot 10 is row 1, column
     * 1. The arrays are paired by position: left slot i in one window shows at right slot i in the
     * other, so slot 20 appears at slot 24.
     */
    private final static int[] OTHER_TRADE_SLOTS_RIGHT = {14, 15, 16, 23, 24, 25, 32, 33, 34};
    /**
     * Slot 22 is the middle separator; isSpecialButton counts it, so a click there while someone
     * has accepted is silently ignored rather than warned about.
     */
    private final static int SLOT_BARRIER = 22;
    /**
     * The three buttons sit in the bottom row at columns 3, 4 and 5.
     */
    private final static int SLOT_CANCEL = 48;
    private final static int SLOT_CHANGE = 49;
    private final static int SLOT_ACCEPT = 50;

    /**
     * getItemMeta can return null, for example for air, in which case the stack is returned
     * without a name.
     */
    private ItemStack namedItem(Material material, Component name) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(name);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * The blank name means hovering over the filler shows no item text.
     */
    public ItemStack borderFiller() {
        Material m = cfg.getMaterial("gui.materials.border_filler", Material.CYAN_STAINED_GLASS_PANE);
        return namedItem(m, Component.empty());
    }

    public ItemStack bottomFiller() {
        Material m = cfg.getMaterial("gui.materials.bottom_filler", Material.CYAN_STAINED_GLASS_PANE);
        return namedItem(m, Component.empty());
    }

    public ItemStack separator() {
        Material m = cfg.getMaterial("gui.materials.separator", Material.PURPLE_STAINED_GLASS_PANE);
        return namedItem(m, Component.empty());
    }

    public ItemStack cancelButton() {
        Material m = cfg.getMaterial("gui.buttons.cancel.material", Material.RED_STAINED_GLASS_PANE);
        Component name = cfg.text("gui.buttons.cancel.name");
        return namedItem(m, name);
    }

    public ItemStack changeButton() {
        Material m = cfg.getMaterial("gui.buttons.change.material", Material.WHITE_STAINED_GLASS_PANE);
        Component name = cfg.text("gui.buttons.change.name");
        return namedItem(m, name);
    }

    /**
     * The two states read separate config entries; both default to a green pane, so by default
     * only the name shows which state is drawn.
     */
    public ItemStack acceptButton(boolean accepted) {
        Material m;
        Component name;
        if (accepted) {
            m = cfg.getMaterial("gui.buttons.accepted.material", Material.GREEN_STAINED_GLASS_PANE);
            name = cfg.text("gui.buttons.accepted.name");
        } else {
            m = cfg.getMaterial("gui.buttons.accept.material", Material.GREEN_STAINED_GLASS_PANE);
            name = cfg.text("gui.buttons.accept.name");
        }
        return namedItem(m, name);
    }

    /**
     * Falls back to naming a plain item when the meta is not skull meta, so a head is always
     * returned.
     */
    public ItemStack getHead(Player player) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta baseMeta = stack.getItemMeta();

        Component display = cfg.text("gui.head.name", cfg.ph("player", player.getName()));

        if (baseMeta instanceof SkullMeta meta) {
            meta.setOwningPlayer(player);
            meta.displayName(display);
            stack.setItemMeta(meta);
        } else if (baseMeta != null) {
            baseMeta.displayName(display);
            stack.setItemMeta(baseMeta);
        }
        return stack;
    }

    /**
     * Builds one player's window: the self head sits at slot 2 above their offer and the other's
     * head at slot 6 above the mirrored side.
     */
    public Inventory createTradeInventory(Player self, Player other) {
        Component title = cfg.text("gui.title", cfg.ph("self", self.getName(), "other", other.getName()));
        // The window has no holder, so the event handlers recognise it only by comparing it with
        // the session's stored inventories.
        Inventory inventory = Bukkit.createInventory(null, 54, title);

        // Fills columns 0 and 8 of all six rows with the border item.
        for (int row = 0; row < 6; row++) {
            inventory.setItem(row * 9, borderFiller());
            inventory.setItem(row * 9 + 8, borderFiller());
        }

        inventory.setItem(1, borderFiller());
        inventory.setItem(2, getHead(self));
        inventory.setItem(3, borderFiller());
        inventory.setItem(4, borderFiller());
        inventory.setItem(5, borderFiller());
        inventory.setItem(6, getHead(other));
        inventory.setItem(7, borderFiller());

        // Slots 13, 22 and 31 form column 4 of rows 1 to 3, the divider between the two offer
        // blocks.
        inventory.setItem(SLOT_BARRIER, separator());
        inventory.setItem(31, separator());
        inventory.setItem(13, separator());

        // Slots 37 to 47 and 51 to 53 take the bottom filler, which overwrites the border items
        // placed earlier at 44, 45 and 53.
        for (int i = 37; i < SLOT_CANCEL; i++) inventory.setItem(i, bottomFiller());
        for (int i = 51; i < 54; i++) inventory.setItem(i, bottomFiller());

        inventory.setItem(SLOT_CANCEL, cancelButton());
        inventory.setItem(SLOT_CHANGE, changeButton());
        inventory.setItem(SLOT_ACCEPT, acceptButton(false));

        return inventory;
    }

    // -------------------- Sessions --------------------
    private static class TradeSession {
        /**
         * p0 is the requester, or the second sender in the mutual /trade case; inv0 is p0's window
         * and inv1 is p1's.
         */
        final UUID p0;
        final UUID p1;

        final Inventory inv0;
        final Inventory inv1;

        /**
         * Guards the accept flags, the countdown task and its seconds, and the setting of closing,
         * which several threads reach.
         */
        final Object lock = new Object();

        boolean accept0 = false;
        boolean accept1 = false;

        /**
         * Non-null only while the countdown runs; each path that stops the countdown sets it back
         * to null under the lock.
         */
        ScheduledTask countdownTask = null;
        int countdownSeconds = 0;

        /**
         * Once set, clicks, drags, closes, accept toggles and offer copies for this session are
         * ignored.
         */
        volatile boolean closing = false; // Prevent close loops

        // Exactly-once guards
        final AtomicBoolean cancelGuard = new AtomicBoolean(false);
        /**
         * Cancelling and completing each run their body once; the finalize guard makes delivery
         * happen once even if both snapshot tasks schedule it.
         */
        final AtomicBoolean finishGuard = new AtomicBoolean(false);
        final AtomicBoolean finalizeGuard = new AtomicBoolean(false);

        TradeSession(UUID p0, UUID p1, Inventory inv0, Inventory inv1) {
            this.p0 = p0;
            this.p1 = p1;
            this.inv0 = inv0;
            this.inv1 = inv1;
        }

        /**
         * Returns null for an id that is not in this session; getOther below works the same way.
         */
        Inventory getGuiFor(UUID playerId) {
            if (playerId.equals(p0)) return inv0;
            if (playerId.equals(p1)) return inv1;
            return null;
        }

        UUID getOther(UUID playerId) {
            if (playerId.equals(p0)) return p1;
            if (playerId.equals(p1)) return p0;
            return null;
        }

        /**
         * Reads the flag under the lock because accept toggles and the countdown task run on other
         * threads.
         */
        boolean isAcceptedBy(UUID playerId) {
            synchronized (lock) {
                if (playerId.equals(p0)) return accept0;
                if (playerId.equals(p1)) return accept1;
                return false;
            }
        }
    }

    /**
     * Builds both windows and registers the same session object under both ids, which is why every
     * lookup by either player finds it. Callers check that neither player already has a session.
     */
    public TradeSession startSession(UUID p0Id, UUID p1Id) {
        Player p0 = getOnline(p0Id);
        Player p1 = getOnline(p1Id);
        if (p0 == null || p1 == null) throw new IllegalStateException("Players must be online to start a trade session");

        TradeSession session = new TradeSession(
                p0Id,
                p1Id,
                createTradeInventory(p0, p1),
                createTradeInventory(p1, p0)
        );

        sessions.put(p0Id, session);
        sessions.put(p1Id, session);
        return session;
    }

    // -------------------- Events --------------------
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Acts only when the player's open top window is their own trade window. Clicks in the top
        // window are cancelled by default and let through only for the player's own offer slots.
        if (!(e.getWhoClicked() instanceof Player player)) return;

        UUID playerId = player.getUniqueId();
        TradeSession session = sessions.get(playerId);
        if (session == null) return;

        Inventory top = e.getView().getTopInventory();
        Inventory clickedInv = e.getClickedInventory();
        if (clickedInv == null) return;

        Inventory myGui = session.getGuiFor(playerId);
        if (myGui == null) return;

        // A player in a session who is looking at some other inventory is ignored.
        if (!top.equals(myGui)) return;

        // When only_top_inventory is false, clicks in the player's own inventory also play the
        // sound.
        boolean clickedTop = clickedInv.equals(top);
        if (clickSoundEnabled() && (!clickSoundOnlyTop() || clickedTop)) {
            playGuiClickSound(player);
        }

        // Collecting to the cursor would also gather items from the mirrored offer slots.
        if (e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
            return;
        }

        // Clicks in the player's own inventory pass, except shift-clicks, which would move a stack
        // into the trade window without the slot checks below.
        if (!clickedTop) {
            if (e.isShiftClick()) e.setCancelled(true);
            return;
        }

        int slot = e.getSlot();
        // Cancelled before any other check so that every branch below except the offer-slot one
        // leaves the window unchanged.
        e.setCancelled(true);

        // Clicks after the trade has begun ending are dropped while the event stays cancelled.
        if (session.closing) return;

        // Once either player has accepted, only the buttons respond. No offer can change under an
        // accept until Change is pressed.
        if ((session.isAcceptedBy(playerId) || session.isAcceptedBy(session.getOther(playerId))) && !isSpecialButton(slot)) {
            player.sendMessage(cfg.msg("messages.errors.must_change_before_edit"));
            return;
        }

        // Buttons are handled before the offer slots; Cancel ends the session and names this
        // player as the one who cancelled.
        if (slot == SLOT_CANCEL) {
            cancelTrade(session, cfg.msg("messages.session.cancelled_generic"), playerId, player.getName());
            return;
        }
        if (slot == SLOT_CHANGE) {
            handleChange(session, playerId);
            return;
        }
        if (slot == SLOT_ACCEPT) {
            handleAcceptToggle(session, playerId);
            return;
        }

        // The mirrored side is read-only, so the cancelled event stands.
        if (contains(OTHER_TRADE_SLOTS_RIGHT, slot)) return;

        if (contains(SELF_TRADE_SLOTS_LEFT, slot)) {
            // Own offer slots are editable: let the click through,
            // then mirror the offer to the other player's GUI on the next tick.
            e.setCancelled(false);

            // The copy is scheduled on the player's next tick so the window already holds the
            // result of the click when it is read.
            player.getScheduler().run(this, st -> syncOfferFrom(session, playerId), null);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        // Raw slots below the top window's size are in the trade window. Example: a drag over 10,
        // 11 and raw slot 60 skips 60 and allows the other two; a drag touching slot 13 is
        // cancelled whole.
        if (!(e.getWhoClicked() instanceof Player player)) return;

        UUID playerId = player.getUniqueId();
        TradeSession session = sessions.get(playerId);
        if (session == null) return;

        Inventory top = e.getView().getTopInventory();
        Inventory myGui = session.getGuiFor(playerId);
        if (myGui == null || !top.equals(myGui)) return;

        boolean touchesTop = false;
        for (int raw : e.getRawSlots()) {
            if (raw >= top.getSize()) continue;
            touchesTop = true;
            if (!contains(SELF_TRADE_SLOTS_LEFT, raw)) {
                e.setCancelled(true);
                return;
            }
        }
        // A drag wholly inside the player's own inventory passes unchanged.
        if (!touchesTop) return;

        if (session.closing) {
            e.setCancelled(true);
            return;
        }
        // Same rule as for clicks: no offer may change while either player has accepted.
        if (session.isAcceptedBy(playerId) || session.isAcceptedBy(session.getOther(playerId))) {
            e.setCancelled(true);
            player.sendMessage(cfg.msg("messages.errors.must_change_before_edit"));
            return;
        }

        player.getScheduler().run(this, st -> syncOfferFrom(session, playerId), null);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // Only closing the player's own trade window cancels; closing any other inventory is
        // ignored.
        if (!(e.getPlayer() instanceof Player player)) return;

        UUID playerId = player.getUniqueId();
        TradeSession session = sessions.get(playerId);
        if (session == null) return;

        Inventory myGui = session.getGuiFor(playerId);
        if (myGui == null) return;

        if (!e.getInventory().equals(myGui)) return;
        // Cancelling and completing set closing before they close the windows, so those closes
        // return here instead of cancelling again.
        if (session.closing) return;

        // A player leaving closes the window first, and their scheduled tasks are then retired, so
        // their offer is given back here, on their own thread.
        refundPlayer(player, myGui);
        // cancelTrade later refunds this window again on the player's thread and finds the offer
        // slots already empty.
        cancelTrade(session, cfg.msg("messages.session.cancelled_inventory_close"), playerId, player.getName());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Clears the quitter's outgoing request and timeout; requests other players sent to the
        // quitter stay in the map.
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        clearRequest(id);

        TradeSession session = sessions.get(id);
        if (session == null) return;
        if (session.closing) return;

        // The quitter's scheduled tasks are retired once they leave, so their offer is given back now.
        refundPlayer(p, session.getGuiFor(id));
        // Uses the same reason message as closing the window.
        cancelTrade(session, cfg.msg("messages.session.cancelled_inventory_close"), id, p.getName());
    }

    private boolean contains(int[] arr, int v) {
        // A linear scan; the slot arrays hold nine entries each.
        for (int i : arr) if (i == v) return true;
        return false;
    }

    /**
     * These slots stay clickable while an accept is active, so a player can still cancel, change
     * or toggle accept.
     */
    private boolean isSpecialButton(int slot) {
        return slot == SLOT_CANCEL || slot == SLOT_CHANGE || slot == SLOT_ACCEPT || slot == SLOT_BARRIER;
    }

    /**
     * Clears both accepts and any countdown, redraws both accept buttons, and notifies only when
     * some accept was actually cleared; pressing Change with no accept set just redraws the
     * buttons.
     */
    private void handleChange(TradeSession session, UUID clickerId) {
        UUID otherId = session.getOther(clickerId);

        boolean hadAnyAccept;
        synchronized (session.lock) {
            hadAnyAccept = session.accept0 || session.accept1;
            session.accept0 = false;
            session.accept1 = false;
            if (session.countdownTask != null) {
                session.countdownTask.cancel();
                session.countdownTask = null;
            }
        }

        Player p0 = getOnline(session.p0);
        Player p1 = getOnline(session.p1);

        // Each window is updated on its owner's thread; a player who has gone offline is skipped.
        if (p0 != null) runOn(p0, () -> session.inv0.setItem(SLOT_ACCEPT, acceptButton(false)));
        if (p1 != null) runOn(p1, () -> session.inv1.setItem(SLOT_ACCEPT, acceptButton(false)));

        if (!hadAnyAccept) return;
        if (!notifyAcceptReset()) return;

        Player clicker = getOnline(clickerId);
        Player other = getOnline(otherId);

        if (clicker != null) {
            runOn(clicker, () -> clicker.sendMessage(cfg.msg("messages.session.accept_reset_by_self")));
        }
        if (other != null) {
            // Falls back to Unknown when the clicker is no longer online.
            String clickerName = clicker != null ? clicker.getName() : "Unknown";
            runOn(other, () -> other.sendMessage(cfg.msg("messages.session.accept_reset_by_other", cfg.ph("player", clickerName))));
        }
    }

    /**
     * Flips only the clicker's accept flag and redraws only the clicker's button. Example: p0
     * accepts and the countdown does not start; p1 accepts and both are true, so it starts; p0
     * clicks again and it is cancelled.
     */
    private void handleAcceptToggle(TradeSession session, UUID clickerId) {
        Player clicker = getOnline(clickerId);
        if (clicker == null) return;

        UUID otherId = session.getOther(clickerId);
        Player other = getOnline(otherId);

        final boolean nowAccepted;
        final boolean bothAcceptedNow;

        synchronized (session.lock) {
            // Once the session is ending, a late accept click changes nothing.
            if (session.closing) return;

            if (clickerId.equals(session.p0)) {
                session.accept0 = !session.accept0;
                nowAccepted = session.accept0;
            } else {
                session.accept1 = !session.accept1;
                nowAccepted = session.accept1;
            }

            bothAcceptedNow = session.accept0 && session.accept1;
            // Withdrawing either accept stops a running countdown at once; the countdown task also
            // checks both flags on each run.
            if (!bothAcceptedNow && session.countdownTask != null) {
                session.countdownTask.cancel();
                session.countdownTask = null;
            }
        }

        Inventory myGui = session.getGuiFor(clickerId);
        if (myGui != null) runOn(clicker, () -> myGui.setItem(SLOT_ACCEPT, acceptButton(nowAccepted)));

        if (nowAccepted && notifySelfAccept()) {
            runOn(clicker, () -> clicker.sendMessage(cfg.msg("messages.session.you_accepted")));
        }
        if (!nowAccepted && notifySelfUnaccept()) {
            runOn(clicker, () -> clicker.sendMessage(cfg.msg("messages.session.you_unaccepted")));
        }

        if (other != null) {
            if (nowAccepted && notifyOtherAccept()) {
                runOn(other, () -> other.sendMessage(cfg.msg("messages.session.other_accepted", cfg.ph("player", clicker.getName()))));
            }
            if (!nowAccepted && notifyOtherUnaccept()) {
                runOn(other, () -> other.sendMessage(cfg.msg("messages.session.other_unaccepted", cfg.ph("player", clicker.getName()))));
            }
        }

        if (!bothAcceptedNow) return;

        startCountdownIfNeeded(session);
    }

    /**
     * Starts the countdown under the session lock; a second call while a task is stored returns
     * without starting another.
     */
    private void startCountdownIfNeeded(TradeSession session) {
        synchronized (session.lock) {
            if (session.closing) return;
            if (session.countdownTask != null) return;
            // The count is read from config each time a countdown starts, so a Change and
            // re-accept starts from the full value again.
            session.countdownSeconds = acceptCountdownSeconds();

            Player p0Now = getOnline(session.p0);
            Player p1Now = getOnline(session.p1);

            if (p0Now != null) runOn(p0Now, () ->
                    p0Now.sendMessage(cfg.msg("messages.session.both_accepted_start", cfg.ph("seconds", String.valueOf(session.countdownSeconds))))
            );
            if (p1Now != null) runOn(p1Now, () ->
                    p1Now.sendMessage(cfg.msg("messages.session.both_accepted_start", cfg.ph("seconds", String.valueOf(session.countdownSeconds))))
            );

            // First runs 20 ticks after it starts and then every 20 ticks, so each run is one
            // second of the countdown.
            session.countdownTask = runGlobalRepeating(st -> {
                // Stops when the session is ending or no longer registered under both players, as
                // after a cancel.
                if (session.closing || !sessions.containsKey(session.p0) || !sessions.containsKey(session.p1)) {
                    st.cancel();
                    synchronized (session.lock) {
                        session.countdownTask = null;
                    }
                    return;
                }

                synchronized (session.lock) {
                    // Stops without completing if either accept was withdrawn since the last run.
                    if (!session.accept0 || !session.accept1) {
                        st.cancel();
                        session.countdownTask = null;
                        return;
                    }
                    session.countdownSeconds--;
                }

                final int sec;
                synchronized (session.lock) {
                    sec = session.countdownSeconds;
                }

                // Stops the repeating task before completing so the swap starts once from this
                // task; completeTrade is called outside the lock it takes itself.
                if (sec <= 0) {
                    st.cancel();
                    synchronized (session.lock) {
                        session.countdownTask = null;
                    }
                    completeTrade(session);
                    return;
                }

                Player p0Tick = getOnline(session.p0);
                Player p1Tick = getOnline(session.p1);
                if (p0Tick != null) runOn(p0Tick, () ->
                        p0Tick.sendMessage(cfg.msg("messages.session.countdown_tick", cfg.ph("seconds", String.valueOf(sec))))
                );
                if (p1Tick != null) runOn(p1Tick, () ->
                        p1Tick.sendMessage(cfg.msg("messages.session.countdown_tick", cfg.ph("seconds", String.valueOf(sec))))
                );
            }, 20L, 20L);
        }
    }

    /**
     * Copies the source player's nine offer slots into the partner's mirrored side. The stacks are
     * read on the source player's thread and written on the partner's thread.
     */
    private void syncOfferFrom(TradeSession session, UUID fromId) {
        if (session.closing) return;

        UUID toId = session.getOther(fromId);
        Inventory fromGui = session.getGuiFor(fromId);
        Inventory toGui = session.getGuiFor(toId);
        Player to = getOnline(toId);

        // Nothing is copied when the partner is offline or an id is outside the session.
        if (fromGui == null || toGui == null || to == null) return;

        ItemStack[] snapshot = new ItemStack[SELF_TRADE_SLOTS_LEFT.length];
        for (int i = 0; i < SELF_TRADE_SLOTS_LEFT.length; i++) {
            ItemStack it = fromGui.getItem(SELF_TRADE_SLOTS_LEFT[i]);
            // Cloned at read time and again at write time so the two windows never hold the same
            // stack object.
            snapshot[i] = (it == null) ? null : it.clone();
        }

        runOn(to, () -> {
            // Checked again because the trade may have begun ending between the read and this
            // write.
            if (session.closing) return;
            Inventory freshToGui = session.getGuiFor(toId);
            if (freshToGui == null) return;

            for (int i = 0; i < OTHER_TRADE_SLOTS_RIGHT.length; i++) {
                int right = OTHER_TRADE_SLOTS_RIGHT[i];
                ItemStack it = snapshot[i];
                freshToGui.setItem(right, (it == null) ? null : it.clone());
            }
        });
    }

    // -------------------- Finish / Cancel lifecycle (exactly once) --------------------
    private List<ItemStack> snapshotOffered(Inventory gui) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : SELF_TRADE_SLOTS_LEFT) {
            ItemStack item = gui.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                items.add(item.clone());
            }
        }
        return items;
    }

    private void completeTrade(TradeSession session) {
        // The finish guard lets only one countdown completion through, even if this is reached
        // twice.
        if (!session.finishGuard.compareAndSet(false, true)) return;

        // Checked before closing is set, so that cancelTrade still refunds and ends the session.
        Player p0 = getOnline(session.p0);
        Player p1 = getOnline(session.p1);
        if (p0 == null || p1 == null) {
            cancelTrade(session, cfg.msg("messages.session.cancelled_generic"), null, null);
            return;
        }

        // If a cancel already set closing, the cancel owns the session and completion stops here.
        synchronized (session.lock) {
            if (session.closing) return;
            session.closing = true;
        }

        // Snapshot GUI contents on each player's own thread, then finalize on the global thread.
        final List<ItemStack>[] offers = new List[2]; // 0=p0, 1=p1

        // The two tasks fill separate entries of the shared array, and each then asks
        // tryFinalizeTrade whether both offers are ready.
        runOn(p0, () -> {
            offers[0] = snapshotOffered(session.inv0);
            tryFinalizeTrade(session, offers, p0, p1);
        });

        runOn(p1, () -> {
            offers[1] = snapshotOffered(session.inv1);
            tryFinalizeTrade(session, offers, p0, p1);
        });
    }

    private void tryFinalizeTrade(TradeSession session, List<ItemStack>[] offers, Player p0, Player p1) {
        // Each player's snapshot task calls this after writing its own entry. Whichever task
        // takes the lock second finds both lists set and schedules delivery. Until then this
        // returns without doing anything.
        synchronized (session.lock) {
            if (offers[0] == null || offers[1] == null) return;
        }

        // Final delivery on the global thread, guarded to run once
        runGlobal(st -> {
            // Both snapshot tasks can see both lists set and schedule delivery, so only the first
            // scheduled run continues.
            if (!session.finalizeGuard.compareAndSet(false, true)) return;

            // Each player receives the other's offer: p0 gets p1's items and p1 gets p0's.
            List<ItemStack> p0Offer = offers[0];
            List<ItemStack> p1Offer = offers[1];

            // Give items on each player's own thread
            runOn(p0, () -> giveItems(p0, p1Offer));
            runOn(p1, () -> giveItems(p1, p0Offer));

            runOn(p0, () -> {
                p0.sendMessage(cfg.msg("messages.session.completed"));
                p0.closeInventory();
            });
            runOn(p1, () -> {
                p1.sendMessage(cfg.msg("messages.session.completed"));
                p1.closeInventory();
            });

            // The session is unregistered here on the global thread; the give and close tasks
            // already scheduled keep their own references.
            clearSession(session);
        });
    }

    /**
     * addItem returns what did not fit, and each leftover is dropped at the player's location.
     * Example: 64 stone with room for 40 drops the remaining 24.
     */
    private void giveItems(Player player, List<ItemStack> items) {
        PlayerInventory inv = player.getInventory();
        for (ItemStack item : items) {
            HashMap<Integer, ItemStack> left = inv.addItem(item);
            left.values().forEach(remain -> player.getWorld().dropItemNaturally(player.getLocation(), remain));
        }
    }

    private void cancelTrade(TradeSession session, Component reason, UUID actorId, String actorName) {
        // The cancel guard lets only the first cancel through, and the closing check also stops a
        // cancel once completion has claimed the session.
        if (!session.cancelGuard.compareAndSet(false, true)) return;

        synchronized (session.lock) {
            if (session.closing) return;
            session.closing = true;
            if (session.countdownTask != null) {
                session.countdownTask.cancel();
                session.countdownTask = null;
            }
        }

        Player p0 = getOnline(session.p0);
        Player p1 = getOnline(session.p1);

        // Each player is refunded, told the reason and has their window closed on their own
        // thread; a player not found online gets no task here.
        if (p0 != null) runOn(p0, () -> {
            refundPlayer(p0, session.inv0);
            p0.sendMessage(reason);
            if (notifyCancelActor() && actorId != null) {
                if (actorId.equals(p0.getUniqueId())) p0.sendMessage(cfg.msg("messages.session.cancelled_by_self"));
                else p0.sendMessage(cfg.msg("messages.session.cancelled_by_other", cfg.ph("player", actorName == null ? "Unknown" : actorName)));
            }
            // This close fires onInventoryClose, which returns because closing is already set.
            p0.closeInventory();
        });

        if (p1 != null) runOn(p1, () -> {
            refundPlayer(p1, session.inv1);
            p1.sendMessage(reason);
            if (notifyCancelActor() && actorId != null) {
                if (actorId.equals(p1.getUniqueId())) p1.sendMessage(cfg.msg("messages.session.cancelled_by_self"));
                else p1.sendMessage(cfg.msg("messages.session.cancelled_by_other", cfg.ph("player", actorName == null ? "Unknown" : actorName)));
            }
            p1.closeInventory();
        });

        // The session is unregistered at once, before the scheduled refund tasks run.
        clearSession(session);
    }

    /**
     * Takes the offer from a window and gives it back to that player; callers run it on that
     * player's thread.
     */
    private void refundPlayer(Player player, Inventory gui) {
        List<ItemStack> items = snapshotOffered(gui);
        // The offer slots are emptied, so a second refund gives nothing.
        for (int slot : SELF_TRADE_SLOTS_LEFT) gui.setItem(slot, null);
        giveItems(player, items);
    }

    /**
     * Unregisters the session under both ids so each player can start a new trade.
     */
    private void clearSession(TradeSession session) {
        sessions.remove(session.p0);
        sessions.remove(session.p1);
    }
}
