// Stand-in for the Bukkit API: the sounds that the stand-in server knows.
package org.bukkit;

/**
 * Bukkit has many more sounds.
 */
public enum Sound {
    ENTITY_ENDER_DRAGON_GROWL, UI_TOAST_CHALLENGE_COMPLETE, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING
}
