// Stand-in for the Bukkit API: the static facade that hands each call to the running StandInServer.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {}

    public static StandInServer getServer() { return server; }
    static void setServer(StandInServer s) { server = s; }

    public static PluginManager getPluginManager() { return server.pluginManager; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static Player getPlayer(UUID id) { return server.online().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    /**
     * Exact names only, ignoring case; Bukkit's getPlayer also accepts a unique name prefix.
     */
    public static Player getPlayer(String name) { return server.online().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    /** A name not seen yet gets a player who has never joined, with the offline-mode UUID. */
    public static Player getOfflinePlayer(String name) { return server.player(name); }
    public static World getWorld(String name) { return server.worlds.get(name); }
    public static Collection<Player> getOnlinePlayers() { return server.online().toList(); }

    public static int broadcastMessage(String message) {
        Collection<Player> players = getOnlinePlayers();
        players.forEach(p -> p.sendMessage(message));
        server.console.sendMessage(message);
        return players.size();
    }
}
