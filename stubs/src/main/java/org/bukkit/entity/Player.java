// Stand-in for the Paper server API: a player of the stand-in server, with 36 inventory slots, a cursor and at
// most one open window. Raw slots number the window's slots first, then the player's own; with no window open,
// only the player's own. A click, drag or collect in a window fires its event, and the server part here moves the
// items only when no listener cancelled it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private EntityScheduler scheduler;
    private boolean online;
    private InventoryView view;
    private ItemStack cursor;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return new World(server);
    }

    public Location getLocation() {
        return new Location(name);
    }

    @Override
    public void sendMessage(Component message) {
        if (online) say(Server.plain(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        say("hears " + sound + " " + volume + " " + pitch);
    }

    public void openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top);
        say("opens " + Server.plain(top.title()));
    }

    /** Fires the close event for an open window; the cursor goes back into the inventory, or drops. */
    public void closeInventory() {
        if (view == null) return;
        Inventory top = view.getTopInventory();
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, top));
        if (cursor != null) inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        cursor = null;
    }

    /** Each join gets a new scheduler, as the player is a new entity. */
    public void join() {
        if (!online) scheduler = new EntityScheduler(server.getGlobalRegionScheduler());
        online = true;
        server.print(name + " joined");
    }

    /** Closes the open window, then fires the quit event; after that the player's scheduler is retired. */
    public void quit() {
        closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
        scheduler.retire();
        server.print(name + " left");
    }

    /** A left click: picks up, places, merges or swaps with the cursor; with shift, moves the stack across. */
    public void click(int raw, boolean shift) {
        Inventory clicked = inventoryAt(raw);
        int slot = slotAt(raw);
        ItemStack item = clicked.getItem(slot);
        InventoryAction action = shift ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : item == null ? (cursor == null ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL)
                : cursor == null ? InventoryAction.PICKUP_ALL
                : item.isSimilar(cursor) ? InventoryAction.PLACE_SOME : InventoryAction.SWAP_WITH_CURSOR;
        if (cancelled(new InventoryClickEvent(view, this, clicked, slot, action, shift))) return;
        if (shift) {
            if (item != null && view != null) clicked.setItem(slot, (clicked == inventory ? view.getTopInventory() : inventory).addItem(item).get(0));
        } else if (action == InventoryAction.PLACE_SOME) {
            pour(clicked, slot, cursor.getAmount());
        } else {
            clicked.setItem(slot, cursor);
            cursor = item;
        }
    }

    /** Spreads the cursor evenly over the slots; what does not divide stays on the cursor. */
    public void drag(int... raws) {
        Set<Integer> slots = new LinkedHashSet<>();
        for (int raw : raws) slots.add(raw);
        if (cursor == null || cursor.getAmount() < slots.size()) return;
        int each = cursor.getAmount() / slots.size();
        if (cancelled(new InventoryDragEvent(view, this, slots))) return;
        for (int raw : slots) if (cursor != null) pour(inventoryAt(raw), slotAt(raw), each);
    }

    /** A double click: gathers similar items from the window and the inventory onto the cursor. */
    public void collect(int raw) {
        if (cancelled(new InventoryClickEvent(view, this, inventoryAt(raw), slotAt(raw), InventoryAction.COLLECT_TO_CURSOR, false))) return;
        if (cursor == null) return;
        for (Inventory inv : view == null ? List.of(inventory) : List.of(view.getTopInventory(), inventory)) {
            for (int slot = 0; slot < inv.getSize(); slot++) {
                ItemStack item = inv.getItem(slot);
                if (item == null || !item.isSimilar(cursor)) continue;
                int moved = Math.min(item.getAmount(), 64 - cursor.getAmount());
                cursor.setAmount(cursor.getAmount() + moved);
                item.setAmount(item.getAmount() - moved);
                if (item.getAmount() == 0) inv.setItem(slot, null);
            }
        }
    }

    /** Prints the open window's title and filled slots, then the inventory's, then the cursor. */
    public void look() {
        int first = 0;
        if (view != null) {
            say("window " + Server.plain(view.getTopInventory().title()));
            first = list(view.getTopInventory(), 0);
        }
        list(inventory, first);
        say("cursor " + (cursor == null ? "empty" : cursor));
    }

    private int list(Inventory inv, int first) {
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (inv.getItem(slot) != null) say((first + slot) + ": " + inv.getItem(slot));
        }
        return first + inv.getSize();
    }

    private void pour(Inventory inv, int slot, int amount) {
        cursor.setAmount(cursor.getAmount() - inv.put(slot, cursor, amount));
        if (cursor.getAmount() == 0) cursor = null;
    }

    private boolean cancelled(InventoryInteractEvent event) {
        if (view == null) return false;
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private Inventory inventoryAt(int raw) {
        return view != null && raw < view.getTopInventory().getSize() ? view.getTopInventory() : inventory;
    }

    private int slotAt(int raw) {
        return view != null && raw >= view.getTopInventory().getSize() ? raw - view.getTopInventory().getSize() : raw;
    }

    private void say(String text) {
        server.print("[" + name + "] " + text);
    }
}
