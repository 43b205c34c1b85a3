// Stand-in for the Bukkit API: what RealClock calls; the stand-in server and tests use the fields.
package org.bukkit;

public class World {
    private final String name;
    public long fullTime;
    public boolean daylightCycle = true, storm, thundering;

    public World(String name) { this.name = name; }

    public long getFullTime() { return fullTime; }
    public void setFullTime(long time) { fullTime = time; }
    public <T> boolean setGameRule(GameRule<T> rule, T value) { daylightCycle = (Boolean) value; return true; } // the only rule
    public void setStorm(boolean storm) { this.storm = storm; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }

    @Override
    public String toString() {
        return name + ": time " + fullTime % 24000 + ", full time " + fullTime + ", daylight cycle " + daylightCycle
                + ", storm " + storm + ", thunder " + thundering;
    }
}
