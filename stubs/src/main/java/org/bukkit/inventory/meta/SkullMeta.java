// Stand-in for the Paper server API: a player head's meta, which knows whose head it is.
package org.bukkit.inventory.meta;

import java.util.UUID;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    public void setOwningPlayer(Player player) {
        owner = player.getUniqueId();
    }
}
