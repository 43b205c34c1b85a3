// Stand-in for the Bukkit API: what RealClock calls.
package org.bukkit;

import standin.GameServer;

public final class Bukkit {
    public static GameServer server; // set when it is created

    public static World getWorld(String name) { return server.worlds.get(name); }
}
