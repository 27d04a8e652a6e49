// Stand-in for the Paper server API: the sound registry, looked up by key.
package org.bukkit;

import java.util.Arrays;

public interface Registry<T> {
    Registry<Sound> SOUNDS = key -> Arrays.stream(Sound.values()).filter(sound -> sound.key.equals(key)).findFirst().orElse(null);

    T get(NamespacedKey key);
}
