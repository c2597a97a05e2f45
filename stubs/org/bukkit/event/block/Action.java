// Stand-in for the Bukkit API: how a player interacts; the stand-in server has right-clicks on blocks.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
