// Stand-in for the Bukkit API: a player of the stand-in server, online or not, and what it holds.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private boolean online, op;
    private Location location;
    private final PlayerInventory inventory = new PlayerInventory();
    private int level, foodLevel = 20;
    private float exp;
    private double health = 20;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    /** The UUID comes from the name, as on an offline-mode server. */
    public Player(String name, Location location) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }

    /**
     * An op holds every permission here, unlike Bukkit, where a permission that defaults to false
     * stays false even for ops.
     */
    @Override
    public boolean hasPermission(String permission) { return op || Bukkit.getServer().givesByDefault(permission); }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print(name, message); }

    public Spigot spigot() { return new Spigot(); }

    public final class Spigot {
        /** Shows the component as the JSON a client gets, with its click and hover. */
        public void sendMessage(BaseComponent component) { Bukkit.getServer().print(name, ComponentSerializer.toString(component)); }
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("title: " + title + " | " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) { sendMessage("sound: " + sound); }

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }

    /**
     * Always succeeds and fires no event here, unlike Bukkit, where a cancelled
     * PlayerTeleportEvent makes it return false.
     */
    public boolean teleport(Location to) {
        location = to;
        sendMessage("teleport: " + to);
        return true;
    }

    public PlayerInventory getInventory() { return inventory; }
    public void updateInventory() {}

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public double getHealth() { return health; }
    /** Health over the maximum is refused, as a server does. */
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + ", not " + health);
        this.health = health;
    }

    /** 20, and 4 more for each level of health boost. */
    private double maxHealth() {
        PotionEffect boost = effects.get(PotionEffectType.HEALTH_BOOST);
        return boost == null ? 20 : 24 + 4 * boost.getAmplifier();
    }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }

    /** A copy, so a caller may remove effects while it walks them. */
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    /** Losing health boost lowers health to the new maximum. */
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        health = Math.min(health, maxHealth());
    }
}
