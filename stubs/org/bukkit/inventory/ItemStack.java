// Stand-in for the Bukkit API: a stack of items, kept as a map by serialize().
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

public final class ItemStack {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }

    /**
     * Only type and amount are written; Bukkit's serialize also writes item meta when an item has
     * any.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        return new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.getOrDefault("amount", 1));
    }

    @Override
    public String toString() { return type + " x" + amount; }
}
