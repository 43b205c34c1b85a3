// Stand-in for the Bukkit API: what RealClock calls.
package org.bukkit;

import standin.GameServer;

public final class Bukkit {
    /** The running stand-in server, set when it is created. */
    public static GameServer server;

    public static World getWorld(String name) { return server.worlds.get(name); }
}
