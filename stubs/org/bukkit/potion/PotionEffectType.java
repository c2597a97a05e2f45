// Stand-in for the Bukkit API: the potion effects that the stand-in server knows.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOWNESS, REGENERATION, RESISTANCE, INVISIBILITY, NIGHT_VISION, POISON, HEALTH_BOOST
}
