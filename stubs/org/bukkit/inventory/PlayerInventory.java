// Stand-in for the Bukkit API: a player's 36 slots, four armor slots (boots first) and off-hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public final class PlayerInventory {
    private ItemStack[] contents = new ItemStack[36];
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    /**
     * Only the 36 storage slots here, unlike Bukkit, whose getContents also holds armor and
     * off-hand.
     */
    public ItemStack[] getContents() { return contents.clone(); }
    public void setContents(ItemStack[] items) { contents = Arrays.copyOf(items, 36); }
    public ItemStack[] getArmorContents() { return armor.clone(); }
    public void setArmorContents(ItemStack[] items) { armor = Arrays.copyOf(items, 4); }

    /** An empty off-hand is AIR, never null. */
    public ItemStack getItemInOffHand() { return offHand != null ? offHand : new ItemStack(Material.AIR, 0); }
    public void setItemInOffHand(ItemStack item) { offHand = item; }

    public void clear() {
        contents = new ItemStack[36];
        armor = new ItemStack[4];
        offHand = null;
    }
}
