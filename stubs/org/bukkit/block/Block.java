// Stand-in for the Bukkit API: a block that a player clicks.
package org.bukkit.block;

import org.bukkit.Material;

public final class Block {
    private final Material type;

    public Block(Material type) { this.type = type; }

    public Material getType() { return type; }
}
