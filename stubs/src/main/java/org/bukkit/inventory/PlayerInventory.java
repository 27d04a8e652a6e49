// Stand-in for the Paper server API: a player's own 36 slots.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(36, null);
    }
}
