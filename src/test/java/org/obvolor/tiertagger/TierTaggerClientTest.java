/*
 * Runs the mod end to end against tier lists served from a local HTTP server. Setup serves three
 * lists in different shapes: an overall JSON array of scores, a quoted CSV sheet, and a JSON
 * object keyed by mode. It then writes the mod's config pointing three modes at those lists,
 * starts the launcher with three players, and waits until each list has answered a lookup. Tests
 * type chat commands and run ticks through the one shared game, reading the printed text from the
 * shared output buffer, or they query the TierService directly. Mode changes persist between
 * tests, so the tests that check tags set the mode themselves.
 */
package org.obvolor.tiertagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_269;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvolor.tiertagger.data.TierClientHooks;
import org.obvolor.tiertagger.data.TierService;

/**
 * The mod as the launcher starts it, with tier lists served on 127.0.0.1; the local player Steve is hidden
 * (showSelf false), Carl has no tiers.
 */
class TierTaggerClientTest {
    private static final UUID STEVE = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
    private static final UUID ALEX = UUID.fromString("ec561538-f3fd-461d-aff5-086b22154bce");
    private static final UUID CARL = UUID.fromString("0f7c1e3a-2b4d-4c5e-9f60-718293a4b5c6");
    /**
     * Each pair is an overall score and the tier it must map to, taken at both ends of each band:
     * 45 and 59 both give LT1, while 44 gives HT2. Setup turns each pair into an overall-list
     * player named score followed by the number.
     */
    private static final String SCORE_BOUNDS =
            "60=HT1 59=LT1 45=LT1 44=HT2 30=HT2 29=LT2 20=LT2 19=HT3 10=HT3 9=LT3 6=LT3 5=HT4 4=HT4 3=LT4 2=HT5 1=LT5";

    /**
     * Counts finished responses per path; the count rises only after the exchange is closed, so a
     * higher count means the whole list was sent again.
     */
    private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /**
     * Holds everything the game prints, shared by every test; chat and tick20 reset it so that
     * each returns only its own output.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static HttpServer server;
    private static KnotClient game;
    private static TierService service;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back when the config is
        // written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Steve's lmp score is a JSON string, names differ in case from the lookups, and Alex's
        // door value "x" is not a number. The tests expect "12" to read as HT3 and "x" to give no
        // tier.
        StringBuilder overall = new StringBuilder("[{\"username\": \"STEVE\", \"lmp\": \"12\", \"door\": 50},"
                + " {\"username\": \"Alex\", \"lmp\": 12, \"Gold Sword\": 45, \"door\": \"x\"},"
                + " {\"username\": \"Npc\", \"lmp\": 60}, {\"username\": \"score0\", \"lmp\": 0}");
        // Adds one player per bound, for example {"username": "score44", "lmp": 44}.
        for (String bound : SCORE_BOUNDS.split(" ")) {
            overall.append(", {\"username\": \"score").append(bound.split("=")[0])
                    .append("\", \"lmp\": ").append(bound.split("=")[0]).append('}');
        }
        serve("/overall.json", overall.append(']').toString());
        // The sheet mixes CRLF and LF line ends and has a one-field row. Carl's name is quoted and
        // holds a comma, doubled quotes and a newline, Alex's UUID has no dashes and Steve's tier
        // is quoted. Carl (LT4) and Alex (HT2) must still be read.
        serve("/door.csv", "name,uuid,tier\r\nbroken\r\n\"Carl, \"\"the\"\"\nquiet\"," + CARL + ",LT4\r\n"
                + "Alex,ec561538f3fd461daff5086b22154bce,HT2\nSteve," + STEVE + ",\"LT3\"\n");
        // The first entry gives the tier as "HT 1" and two UUIDs in one comma-separated string,
        // one with dashes and one without. The second gives tier and uuid directly. Lookups expect
        // both back as "ht1" and "lt3".
        serve("/water.json", "{\"water\": [{\"pointValues\": \"HT 1\", \"tier1\": \"" + ALEX + ", "
                + STEVE.toString().replace("-", "") + "\"}, {\"tier\": \"LT3\", \"uuid\": \"" + CARL + "\"}]}");

        // Written under config in the working directory, the folder the FabricLoader stub reports.
        // This must happen before start, because start runs the mod's entrypoints.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "aqua-tier-tagger.json"), "{\"showSelf\": false,"
                + " \"tierFormat\": \"[%tier%] \", \"modeUrls\": {\"lmp\": \"" + url("/overall.json")
                + "\", \"door\": \"" + url("/door.csv") + "\", \"water\": \"" + url("/water.json") + "\"}}");
        // The first argument becomes the local player.
        game = KnotClient.start(new String[] {"Steve:" + STEVE, "Alex:" + ALEX, "Carl:" + CARL},
                new PrintStream(output, true, StandardCharsets.UTF_8));
        service = TierTaggerClient.getTierService();
        // Waits for one successful lookup from each of the three lists, so no test runs before the
        // first fetches have landed.
        await(() -> service.getTierByName("lmp", "alex") != null && service.getTier("door", ALEX) != null
                && service.getTier("water", ALEX) != null);
    }

    private static void serve(String path, String body) {
        // The counter is registered before the context, so the handler never looks up a missing
        // path.
        requests.put(path, new AtomicInteger());
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sends the length in UTF-8 bytes, not in characters.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            requests.get(path).incrementAndGet();
        });
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 20 ms apart, about 10 seconds in all. The final assert makes a
        // timeout fail the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Types a chat line and returns what the game printed. */
    private static String chat(String line) {
        output.reset();
        game.chat(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs 20 ticks, one tagging pass, and returns what the game printed. */
    private static String tick20() {
        output.reset();
        for (int i = 0; i < 20; i++) {
            game.tick();
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    void tabListShowsTheModeTierAndDropsPlayersWithout() {
        class_269 scoreboard = game.getClient().field_1687.method_8428();
        // Npc is added to the world but not to the tab list, and is put in a team named aqua_npc.
        // After one pass, Npc is expected to have no team.
        game.getClient().field_1687.method_18456().add(new class_1657(new GameProfile(UUID.randomUUID(), "Npc")));
        scoreboard.method_1172("Npc", scoreboard.method_1171("aqua_npc"));

        chat("/aquatiers mode default");
        // Steve is untagged because showSelf is false. Alex shows his best tier, LT1 from the Gold
        // Sword score 45. Carl has no entry.
        assertTrue(tick20().endsWith("Tab list:\nSteve\n\uE213 LT1 | Alex\nCarl\n"));
        assertNull(scoreboard.method_1164("Npc"));

        chat("/aquatiers mode lmp");
        // Alex's lmp score 12 falls in the 10 to 19 band, so the tag is HT3.
        assertTrue(tick20().endsWith("Tab list:\nSteve\n\uE210 HT3 | Alex\nCarl\n"));
        chat("/aquatiers mode door");
        assertTrue(tick20().endsWith("Tab list:\nSteve\nAlex\nCarl\n"));
    }

    @Test
    void modeCommandSuggestsSetsSavesAndFetches() throws Exception {
        // The test expects the modes in this order, which relies on the stub keeping suggestions
        // in insertion order.
        assertEquals("lmp door macesmp goldsword firework fireball water jumpmace default\n",
                chat("/aquatiers mode \t"));
        assertEquals("firework fireball default\n", chat("/aquatiers mode fire\t"));

        // Takes the count before switching so the await below can see a fresh fetch caused by the
        // mode change.
        int fetched = requests.get("/overall.json").get();
        assertEquals("Tier mode set to LMP\n", chat("/aquatiers mode lmp"));
        assertTrue(Files.readString(Path.of("config", "aqua-tier-tagger.json")).contains("\"activeMode\": \"lmp\""));
        await(() -> requests.get("/overall.json").get() > fetched);

        assertEquals("[error] Unknown mode: nosuch\n", chat("/aquatiers mode nosuch"));
        // Leaves the shared game in default mode.
        assertEquals("Tier mode set to default\n", chat("/aquatiers mode default"));
    }

    @Test
    void reloadFetchesEveryListAgain() throws Exception {
        Map<String, Integer> fetched = new ConcurrentHashMap<>();
        // Snapshots every path's count, then waits until all three lists have been served again.
        requests.forEach((path, count) -> fetched.put(path, count.get()));
        assertEquals("Tier lists reloading...\n", chat("/aquatiers reload"));
        await(() -> requests.entrySet().stream().allMatch(e -> e.getValue().get() > fetched.get(e.getKey())));
    }

    @Test
    void userCommandListsTiersBestFirst() {
        assertEquals("Steve Alex Carl\n", chat("/aquatiers user \t"));
        // LT1 from Gold Sword is listed before HT3 from LMP, best tier first. Alex's non-numeric
        // door score gives no line.
        assertEquals("Tiers for Alex:\n\uE213 Gold Sword: LT1\n\uE210 LMP: HT3\n", chat("/aquatiers user alex"));
        // Carl has rows in the door and water lists by UUID, yet the command reports no tiers.
        assertEquals("Tiers for Carl:\nNo tiers found.\n", chat("/aquatiers user Carl"));
    }

    @Test
    void tierListsReadOverallScoresAndSheetLabels() {
        // A name lookup ignores case ("steve" finds "STEVE"), and the string score "12" gives HT3.
        assertEquals("HT3", service.getTierByName("lmp", "steve"));
        // Name lookups in door read the overall door score, so 50 gives LT1, while "x" gives null.
        assertEquals("LT1", service.getTierByName("door", "Steve"));
        assertNull(service.getTierByName("door", "Alex"));
        // Water tiers come back lower-cased, and both UUID spellings match.
        assertEquals("ht1", service.getTier("water", ALEX));
        assertEquals("ht1", service.getTier("water", STEVE));
        assertEquals("lt3", service.getTier("water", CARL));
    }

    @Test
    void scoresMapToTiersAtEachBound() {
        for (String bound : SCORE_BOUNDS.split(" ")) {
            // The bound text is the failure message, so a failure names the score that broke.
            assertEquals(bound.split("=")[1], service.getTierByName("lmp", "score" + bound.split("=")[0]), bound);
        }
        // A score of 0 lies below every band, so it gives no tier.
        assertNull(service.getTierByName("lmp", "score0"));
    }

    @Test
    void csvListDecoratesNameTagsInTheActiveMode() {
        assertEquals("LT4", service.getTier("door", CARL));
        assertEquals("HT2", service.getTier("door", ALEX));

        chat("/aquatiers mode door");
        // Index 1 is Alex, following the order of the start arguments.
        class_1657 alex = game.getClient().field_1687.method_18456().get(1);
        class_2561 decorated = TierClientHooks.decorateNameTag(alex, alex.method_5477());
        // The config's tierFormat "[%tier%] " is applied to the name tag.
        assertEquals("[HT2] Alex", decorated.getString());
        assertEquals(0xAAAAAA, decorated.method_10866().method_10973().method_27716());

        class_2561 steveName = game.getClient().field_1724.method_5477();
        // With showSelf false, the local player's name comes back as the very same object.
        assertSame(steveName, TierClientHooks.decorateNameTag(game.getClient().field_1724, steveName));
    }
}
