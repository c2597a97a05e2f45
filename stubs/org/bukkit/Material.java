// Stand-in for the Bukkit API: the block and item types that the stand-in server knows.
package org.bukkit;

/**
 * Bukkit's Material has many more types.
 */
public enum Material {
    AIR, STONE, DIRT, DIAMOND, DIAMOND_SWORD, BREAD, SHIELD, TOTEM_OF_UNDYING, CHEST, ENDER_CHEST,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS
}
