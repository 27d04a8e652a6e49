// Stand-in for the Paper server API: a namespace:key name, minecraft when the namespace is left out.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    /** Null where the text is not a valid key. */
    public static NamespacedKey fromString(String text) {
        if (!text.matches("([a-z0-9._-]+:)?[a-z0-9/._-]+")) return null;
        int colon = text.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
