package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each key (an item's id) a number of its own that stays the same while the helper lives, for lists
 * with stable ids.
 */
public class StableIdHelper {

    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;

    public long getId(String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = nextId++;
            ids.put(key, id);
        }
        return id;
    }
}
