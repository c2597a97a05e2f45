// Stand-in for the Bukkit API: a loaded world with its spawn point.
package org.bukkit;

/**
 * Spawn is fixed at 0, 64, 0 here, unlike Bukkit, where it is the world's own spawn.
 */
public final class World {
    private final String name;
    private final Location spawn = new Location(this, 0, 64, 0, 0, 0);

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Location getSpawnLocation() { return spawn; }
}
