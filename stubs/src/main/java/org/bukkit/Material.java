// Stand-in for the Paper server API: the materials that SimpleTrade and its config.yml name, and a few to trade.
package org.bukkit;

public enum Material {
    AIR, PLAYER_HEAD,
    CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COBBLESTONE, OAK_LOG, BREAD
}
