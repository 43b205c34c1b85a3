/*
 * Runs the plug-in end to end. Before each test, GameServer loads the compiled classes into a
 * fresh temporary plugins folder, and WeatherService answers on loopback from a cities.json file
 * that the tests rewrite. Tests act only through command lines, using run or tab, and check three
 * things: the replies, the saved config.yml and the World fields the plug-in sets. Game time moves
 * only when a test calls server.tick(), and weather fetches run off the main thread, so a test
 * calls waitOutFetch before it checks any fetched result.
 */
package fun.dalvelia.realclock;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.nio.file.*;
import java.time.*;
import java.util.List;
import java.util.logging.*;

import org.bukkit.World;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.GameServer;
import standin.WeatherService;

/** The plug-in's jobs, through the stand-in server, which loads it as it does at start. */
class RealClockTest {
    /**
     * These fields are static and never cleared, so the handler is added once and LOG keeps the
     * log of every start in this class. The stubs' getLogger returns Logger.getLogger of the
     * plug-in's name, which is this same logger object when that name is RealClock and this field
     * holds it.
     */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static final Handler LOG_HANDLER = new StreamHandler(LOG, new SimpleFormatter());
    static final Logger LOGGER = Logger.getLogger("RealClock");

    static { LOGGER.addHandler(LOG_HANDLER); }

    /**
     * Each test gets a new empty folder, so each start finds no config.yml and writes the
     * defaults.
     */
    @TempDir
    Path plugins;
    GameServer server;
    World world;
    HttpServer weatherService;

    /** Starts a server with the built plug-in, and a weather stand-in on a free loopback port. */
    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which weather reads back. The service accepts
        // only the key kunci and reads cities.json on each request, so a test must write that file
        // before any fetch.
        weatherService = WeatherService.start(0, "kunci", plugins.resolve("cities.json"));
        server = new GameServer();
        server.load(new File("target/classes"), plugins.toFile());
        world = server.worlds.get("world");
    }

    Path config() { return plugins.resolve("RealClock/config.yml"); }

    /** Writes config.yml, as an admin would, and reloads it. */
    void edit(String settings) throws IOException {
        Files.writeString(config(), settings);
        run("rc reload");
    }

    /** Gives the weather stand-in's one city the weather; points the settings at it, fetching every minute. */
    void weather(String main, String key) throws IOException {
        cityWeather(main);
        edit("weather-api:\n  url: http://127.0.0.1:" + weatherService.getAddress().getPort() + "/data/2.5/weather\n  api-key: " + key + "\n  city: Kota\n  update-interval: 1\n");
    }

    void cityWeather(String main) throws IOException {
        // For Rain this writes {"Kota": {"main": "Rain", "description": "rain"}}, and status then
        // shows rain as the last weather.
        Files.writeString(plugins.resolve("cities.json"), "{\"Kota\": {\"main\": \"" + main + "\", \"description\": \"" + main.toLowerCase() + "\"}}");
    }

    /** Ticks past the fetch's 100-tick delay, gives it time off the main thread, then applies it. */
    void waitOutFetch() throws InterruptedException {
        // A fetch scheduled at tick t with a 100-tick delay is due at t+100, which this loop
        // reaches. Being async, it runs on the server's thread pool, so the sleep gives the HTTP
        // call time, and the last tick lets main-thread work apply the result.
        for (int i = 0; i < 100; i++) server.tick();
        Thread.sleep(1000);
        server.tick();
    }

    /** What a command line sent back, without colour codes. */
    String run(GameServer.Sender sender, String line) {
        server.command(sender, line, false);
        // Each Sender keeps its own message list, so a new Sender yields only this line's replies.
        // The regex drops each section sign together with the code letter after it.
        return String.join("\n", sender.messages()).replaceAll("\u00a7.", "");
    }

    String run(String line) { return run(new GameServer.Sender(true), line); }

    /**
     * The split keeps a trailing empty word, so "rc " passes one empty argument to the completer.
     */
    List<String> tab(String line) { return server.command(new GameServer.Sender(true), line, true); }

    @Test
    void startWritesTheDefaultConfigRegistersTheCommandAndLogs() throws Exception {
        LOG_HANDLER.flush();
        assertTrue(LOG.toString().contains("RealClock v1.1.0 Aktif!"));
        assertTrue(Files.readString(config()).contains("api-key: PASTE_API_KEY_DISINI"));
        assertTrue(run("realclock status").startsWith("=== RealClock System Status ==="));
    }

    @Test
    void timeSyncSetsTheRealTimeOfDayAtTheOffsetInSyncedWorlds() throws Exception {
        edit("settings:\n  gmt-offset: -3\n  synced-worlds: [nowhere, world]\n");
        world.fullTime = 3 * 24000 + 5;
        server.tick();
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(-3));
        // The formula puts 06:00 at tick 0, hence the +18. At 14:30:00 it gives (14+18)%24*1000 +
        // 30*1000/60 = 8000 + 500 = 8500.
        long expected = (now.getHour() + 18) % 24 * 1000 + now.getMinute() * 1000 / 60 + now.getSecond() * 1000 / 3600;
        assertFalse(world.daylightCycle);
        assertEquals(3, world.fullTime / 24000);
        // floorMod compares across the day's wrap, so an expected 23990 against an actual 72005
        // counts as 15 ticks apart.
        assertTrue(Math.abs(Math.floorMod(world.fullTime - expected + 12000, 24000) - 12000) < 30);
        // The nether is not in synced-worlds, so it only moved by the one tick. The unknown name
        // nowhere causes no failure.
        assertTrue(server.worlds.get("world_nether").daylightCycle);
        assertEquals(1, server.worlds.get("world_nether").fullTime);
    }

    @Test
    void weatherFollowsTheServiceInSyncedWorlds() throws Exception {
        weather("Rain", "kunci");
        waitOutFetch();
        assertTrue(world.storm && !world.thundering && !server.worlds.get("world_nether").storm);
        assertTrue(run("rc status").matches("(?s).*Berhasil \\(200 OK\\)\nCuaca Terakhir: rain\nUpdate Terakhir: \\d\\d:\\d\\d:\\d\\d"));
        cityWeather("Thunderstorm");
        // These 1000 ticks plus the next wait's 101 stay short of 1200 ticks (a minute at 20 ticks
        // a second) after the first fetch. Thunder therefore shows only after the second wait.
        for (int i = 0; i < 1000; i++) server.tick();
        waitOutFetch();
        assertFalse(world.thundering);
        waitOutFetch();
        assertTrue(world.storm && world.thundering);
        // The test expects the reload to schedule the fetch anew, so a single wait is enough to
        // show Clear.
        weather("Clear", "kunci");
        waitOutFetch();
        assertFalse(world.storm || world.thundering);
    }

    @Test
    void failedFetchesAreRecordedAsStatuses() throws Exception {
        assertApiStatusAfterFetch("salah", "Error (401)");
        // The placeholder key is tried with the service stopped, so its status cannot come from a
        // reply. The key kunci then fails only because it cannot connect.
        weatherService.stop(0);
        assertApiStatusAfterFetch("PASTE_API_KEY", "API Key belum diatur");
        assertApiStatusAfterFetch("kunci", "Koneksi Gagal");
    }

    void assertApiStatusAfterFetch(String key, String status) throws Exception {
        weather("Rain", key);
        waitOutFetch();
        assertTrue(run("rc status").contains("API Status: " + status), status);
    }

    @Test
    void statusBeforeAnyFetch() {
        assertEquals("=== RealClock System Status ===\nWaktu: AKTIF\nCuaca: AKTIF\nAPI Status: Menunggu...\nCuaca Terakhir: Belum ada data", run("rc status"));
    }

    @Test
    void timeStopGivesTheDaylightCycleBackAndIsSaved() throws Exception {
        // One tick runs first, so the sync has already turned the daylight cycle off, and stopping
        // must turn it back on.
        server.tick();
        assertEquals("[RealClock] Sinkronisasi waktu nyata dimatikan.", run("rc time stop"));
        assertTrue(world.daylightCycle);
        assertTrue(Files.readString(config()).contains("\n  enabled: false"));
        // GameServer drops the slash and lowercases the label. TIME Start shows that the plug-in's
        // subcommands ignore case.
        assertEquals("[RealClock] Sinkronisasi waktu nyata diaktifkan.", run("/rc TIME Start"));
        assertTrue(Files.readString(config()).contains("\n  enabled: true"));
    }

    @Test
    void weatherStopCancelsTheFetchAndStartSchedulesItAnew() throws Exception {
        weather("Rain", "kunci");
        assertEquals("[RealClock] Sinkronisasi cuaca nyata dimatikan.", run("rc weather stop"));
        waitOutFetch();
        assertFalse(world.storm);
        assertEquals("[RealClock] Sinkronisasi cuaca nyata diaktifkan.", run("rc weather start"));
        waitOutFetch();
        assertTrue(world.storm);
    }

    @Test
    void clockShowsTheRealTimeAtTheOffset() {
        String clock = run("rc clock");
        assertTrue(clock.startsWith("[RealClock] Jam asli (GMT+8): "));
        LocalTime shown = LocalTime.parse(clock.substring(clock.length() - 8));
        assertTrue(Math.abs(Duration.between(shown, LocalTime.now(ZoneOffset.ofHours(8))).toSeconds()) < 5);
    }

    @Test
    void reloadReadsTheConfigEditedOnDisk() throws Exception {
        Files.writeString(config(), "settings:\n  enabled: false\nmessages:\n  prefix: '[Jam] '\n");
        assertEquals("[Jam] Konfigurasi dimuat ulang.", run("rc reload"));
        assertTrue(run("rc status").contains("Waktu: NONAKTIF"));
    }

    @Test
    void helpForNoUnknownOrIncompleteSubcommand() {
        for (String line : List.of("rc", "rc foo", "rc time", "rc weather")) {
            assertTrue(run(line).startsWith("=== RealClock Commands ===\n/rc status"), line);
        }
    }

    @Test
    void senderWithoutPermissionGetsOnlyTheNoPermissionMessage() {
        assertEquals("[RealClock] Kamu tidak punya izin untuk perintah ini.", run(new GameServer.Sender(false), "rc time stop"));
        assertTrue(run("rc status").contains("Waktu: AKTIF"));
    }

    @Test
    void tabCompletesSubcommandsThenStartOrStop() {
        assertEquals(List.of("status", "time", "weather", "clock", "reload"), tab("rc "));
        assertEquals(List.of("weather"), tab("rc WE"));
        assertEquals(List.of("start", "stop"), tab("rc weather s"));
        assertEquals(List.of(), tab("rc clock "));
    }

    @Test
    void savedTogglesAreReadBackOnTheNextStart() throws Exception {
        run("rc time stop");
        run("rc weather stop");
        // A second start reuses this test's plugins folder, so the toggles saved to config.yml are
        // read back.
        start();
        assertTrue(run("rc status").contains("Waktu: NONAKTIF\nCuaca: NONAKTIF"));
    }
}
