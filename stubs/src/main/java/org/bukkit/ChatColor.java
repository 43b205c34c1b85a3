// Stand-in for the Bukkit API: what RealClock calls.
package org.bukkit;

/**
 * Only six colours exist here. translateAlternateColorCodes keeps the code letter's case, where
 * Bukkit lowercases it.
 */
public enum ChatColor {
    AQUA('b'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String translateAlternateColorCodes(char altChar, String text) {
        return text.replaceAll("\\Q" + altChar + "\\E(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }
}
