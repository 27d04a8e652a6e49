// Stand-in for the Paper server API: a few sounds, each with its minecraft: key.
package org.bukkit;

public enum Sound {
    ENTITY_ARROW_HIT_PLAYER("entity.arrow.hit_player"),
    UI_BUTTON_CLICK("ui.button.click"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling");

    final NamespacedKey key;

    Sound(String key) {
        this.key = new NamespacedKey("minecraft", key);
    }
}
