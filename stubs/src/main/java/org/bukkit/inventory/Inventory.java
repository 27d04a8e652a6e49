// Stand-in for the Paper server API: a row of slots, each empty (null) or holding a stack of at most 64.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public Component title() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Puts up to amount of the item's kind into the slot if it is empty or similar; returns how many went in. */
    public int put(int slot, ItemStack item, int amount) {
        ItemStack there = items[slot];
        int has = there == null ? 0 : there.getAmount();
        if (amount <= 0 || there != null && !there.isSimilar(item)) return 0;
        int moved = Math.min(amount, 64 - has);
        items[slot] = item.clone();
        items[slot].setAmount(has + moved);
        return moved;
    }

    /** Fills similar stacks first, then empty slots; what did not fit comes back under key 0. */
    public HashMap<Integer, ItemStack> addItem(ItemStack item) {
        int left = item.getAmount();
        for (int slot = 0; slot < items.length; slot++) if (items[slot] != null) left -= put(slot, item, left);
        for (int slot = 0; slot < items.length; slot++) if (items[slot] == null) left -= put(slot, item, left);
        HashMap<Integer, ItemStack> rest = new HashMap<>();
        if (left > 0) {
            ItemStack remainder = item.clone();
            remainder.setAmount(left);
            rest.put(0, remainder);
        }
        return rest;
    }
}
