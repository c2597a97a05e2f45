// Stand-in for the Bukkit API: a player died; the server applies the drops, exp and keep flags that the listeners leave.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent {
    private final Player player;
    private final List<ItemStack> drops;
    private int droppedExp;
    private boolean keepInventory, keepLevel;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) {
        this.player = player; this.drops = drops; this.droppedExp = droppedExp;
    }

    public Player getEntity() { return player; }
    public List<ItemStack> getDrops() { return drops; }
    public int getDroppedExp() { return droppedExp; }
    public void setDroppedExp(int exp) { droppedExp = exp; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
}
