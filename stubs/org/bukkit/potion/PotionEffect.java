// Stand-in for the Bukkit API: an effect on a player, with its length in ticks and its level.
package org.bukkit.potion;

public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type; this.duration = duration; this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getAmplifier() { return amplifier; }

    @Override
    public String toString() { return type + " " + duration + "t level " + (amplifier + 1); }
}
