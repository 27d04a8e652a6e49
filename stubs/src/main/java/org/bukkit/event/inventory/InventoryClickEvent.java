// Stand-in for the Paper server API: a click on one slot of the open window or of the player's own inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final Inventory clicked;
    private final int slot;
    private final InventoryAction action;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, HumanEntity who, Inventory clicked, int slot, InventoryAction action, boolean shift) {
        super(view, who);
        this.clicked = clicked;
        this.slot = slot;
        this.action = action;
        this.shift = shift;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isShiftClick() {
        return shift;
    }
}
