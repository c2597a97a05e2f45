// Stand-in for the Bukkit API: colour codes as the chat shows them.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Bukkit's ChatColor is an enum; this stub has no colours.
 */
public final class ChatColor {
    private ChatColor() {}

    /** Turns altColorChar into § wherever a colour or format code follows it. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=(?i)[0-9a-fk-orx])", "§");
    }
}
