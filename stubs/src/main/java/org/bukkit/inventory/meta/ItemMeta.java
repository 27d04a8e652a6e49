// Stand-in for the Paper server API: an item's display name.
package org.bukkit.inventory.meta;

import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * Only a display name, where Bukkit's ItemMeta interface also carries lore and enchantments.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(displayName, ((ItemMeta) other).displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(displayName);
    }
}
