// Stand-in for the Paper server API: the world, where a dropped item is printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final Server server;

    public World(Server server) {
        this.server = server;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[" + location.near + "] drops " + item);
    }
}
