// Stand-in for the Paper server API: who clicks in or closes an inventory.
package org.bukkit.entity;

public interface HumanEntity {
}
