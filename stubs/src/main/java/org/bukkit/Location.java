// Stand-in for the Paper server API: a place in the world, known only by the player who stands there.
package org.bukkit;

public final class Location {
    final String near;

    public Location(String near) {
        this.near = near;
    }
}
