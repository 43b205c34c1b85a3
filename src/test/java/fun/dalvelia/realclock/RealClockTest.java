package fun.dalvelia.realclock;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.time.*;
import java.util.List;
import java.util.logging.*;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameServer;

/** The plug-in's jobs, through the stand-in server, which loads it as it does at start. */
class RealClockTest {
    @TempDir
    Path plugins;
    GameServer server;
    World world;

    Path config() { return plugins.resolve("RealClock/config.yml"); }

    /** Starts a server with the built plug-in; settings, when given, are its config.yml. */
    void start(String settings) throws Exception {
        if (settings != null) Files.writeString(Files.createDirectories(config().getParent()).resolve("config.yml"), settings);
        server = new GameServer();
        server.load(new File("target/classes"), plugins.toFile());
        world = server.worlds.get("world");
    }

    /** What a command line sent back, without colour codes. */
    String run(GameServer.Sender sender, String line) {
        server.command(sender, line, false);
        return String.join("\n", sender.messages()).replaceAll("\u00a7.", "");
    }

    String run(String line) { return run(new GameServer.Sender(true), line); }

    List<String> tab(String line) { return server.command(new GameServer.Sender(true), line, true); }

    @Test
    void startWritesTheDefaultConfigRegistersTheCommandAndLogs() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Handler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger("RealClock");
        logger.addHandler(handler);
        start(null);
        logger.removeHandler(handler);
        handler.flush();
        assertTrue(log.toString().contains("RealClock v1.1.0 Aktif!"));
        assertTrue(Files.readString(config()).contains("api-key: PASTE_API_KEY_DISINI"));
        assertTrue(run("realclock status").startsWith("=== RealClock System Status ==="));
        assertEquals(List.of("clock"), tab("rc c"));
    }

    @Test
    void timeSyncSetsTheRealTimeOfDayAtTheOffsetInSyncedWorlds() throws Exception {
        start("settings:\n  gmt-offset: -3\n  synced-worlds: [nowhere, world]\n");
        world.fullTime = 3 * 24000 + 5;
        server.tick();
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(-3));
        long expected = (now.getHour() + 18) % 24 * 1000 + now.getMinute() * 1000 / 60 + now.getSecond() * 1000 / 3600;
        assertFalse(world.daylightCycle);
        assertEquals(3, world.fullTime / 24000);
        assertTrue(Math.abs(Math.floorMod(world.fullTime - expected + 12000, 24000) - 12000) < 30);
        assertTrue(server.worlds.get("world_nether").daylightCycle);
        assertEquals(1, server.worlds.get("world_nether").fullTime);
    }

    @Test
    void statusBeforeAnyFetch() throws Exception {
        start(null);
        assertEquals("=== RealClock System Status ===\nWaktu: AKTIF\nCuaca: AKTIF\nAPI Status: Menunggu...\nCuaca Terakhir: Belum ada data", run("rc status"));
    }

    @Test
    void timeStopGivesTheDaylightCycleBackAndIsSaved() throws Exception {
        start(null);
        server.tick();
        assertEquals("[RealClock] Sinkronisasi waktu nyata dimatikan.", run("rc time stop"));
        assertTrue(world.daylightCycle);
        assertTrue(Files.readString(config()).contains("\n  enabled: false"));
        assertEquals("[RealClock] Sinkronisasi waktu nyata diaktifkan.", run("/rc TIME Start"));
        assertTrue(Files.readString(config()).contains("\n  enabled: true"));
    }

    @Test
    void clockShowsTheRealTimeAtTheOffset() throws Exception {
        start(null);
        String clock = run("rc clock");
        assertTrue(clock.startsWith("[RealClock] Jam asli (GMT+8): "));
        LocalTime shown = LocalTime.parse(clock.substring(clock.length() - 8));
        assertTrue(Math.abs(Duration.between(shown, LocalTime.now(ZoneOffset.ofHours(8))).toSeconds()) < 5);
    }

    @Test
    void reloadReadsTheConfigEditedOnDisk() throws Exception {
        start(null);
        Files.writeString(config(), "settings:\n  enabled: false\nmessages:\n  prefix: '[Jam] '\n");
        assertEquals("[Jam] Konfigurasi dimuat ulang.", run("rc reload"));
        assertTrue(run("rc status").contains("Waktu: NONAKTIF"));
    }

    @Test
    void helpForNoUnknownOrIncompleteSubcommand() throws Exception {
        start(null);
        for (String line : List.of("rc", "rc foo", "rc time", "rc weather")) {
            assertTrue(run(line).startsWith("=== RealClock Commands ===\n/rc status"), line);
        }
    }

    @Test
    void senderWithoutPermissionGetsOnlyTheNoPermissionMessage() throws Exception {
        start(null);
        assertEquals("[RealClock] Kamu tidak punya izin untuk perintah ini.", run(new GameServer.Sender(false), "rc time stop"));
        assertTrue(run("rc status").contains("Waktu: AKTIF"));
    }

    @Test
    void tabCompletesSubcommandsThenStartOrStop() throws Exception {
        start(null);
        assertEquals(List.of("status", "time", "weather", "clock", "reload"), tab("rc "));
        assertEquals(List.of("weather"), tab("rc WE"));
        assertEquals(List.of("start", "stop"), tab("rc weather s"));
        assertEquals(List.of(), tab("rc clock "));
    }

    @Test
    void savedTogglesAreReadBackOnTheNextStart() throws Exception {
        start(null);
        run("rc time stop");
        run("rc weather stop");
        start(null);
        assertTrue(run("rc status").contains("Waktu: NONAKTIF\nCuaca: NONAKTIF"));
    }
}
