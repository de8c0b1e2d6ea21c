/*
 * Checks how the config file is created, corrected and saved. A start with no file writes the
 * defaults. A partial file keeps its own modeUrls and replaces bad values. A malformed file falls
 * back to the defaults as a whole.
 */
package org.obvolor.tiertagger.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TierTaggerConfigTest {

    @Test
    void startWritesTheDefaultConfigWhenThereIsNone() throws Exception {
        Path path = Path.of("config", "aqua-tier-tagger.json");
        // This is the same working-directory file that TierTaggerClientTest writes, so deleting it
        // forces start to write a fresh default.
        Files.deleteIfExists(path);

        KnotClient.start(new String[] {"Steve:8667ba71-b85a-4004-af54-457a9734eed7"},
                new PrintStream(PrintStream.nullOutputStream()));

        assertTrue(Files.exists(path));
        TierTaggerConfig written = TierTaggerConfig.load(path);
        assertEquals("default", written.getActiveMode());
        assertEquals(180, written.getRefreshSeconds());
        assertEquals("%tier%", written.getTierFormat());
        assertEquals(8, written.getModeUrls().size());
    }

    @Test
    void loadKeepsTheFileModeUrlsAndCorrectsTheRest(@TempDir Path dir) throws Exception {
        Path path = dir.resolve("aqua-tier-tagger.json");
        Files.writeString(path, "{\"activeMode\": \"nosuch\", \"refreshSeconds\": 5,"
                + " \"modeUrls\": {\"lmp\": \"http://127.0.0.1:8000/lmp.json\"}}");

        TierTaggerConfig config = TierTaggerConfig.load(path);
        assertEquals(Map.of("lmp", "http://127.0.0.1:8000/lmp.json"), config.getModeUrls());
        // A refreshSeconds of 5 comes back as 30.
        assertEquals(30, config.getRefreshSeconds());
        // The unknown mode "nosuch" is replaced with default.
        assertEquals("default", config.getActiveMode());

        config.setActiveMode("lmp");
        // save writes back to the path the config was loaded from, as the reload below shows.
        config.save();
        assertEquals("lmp", TierTaggerConfig.load(path).getActiveMode());
    }

    @Test
    void loadFallsBackToTheDefaultsOnAMalformedFile(@TempDir Path dir) throws Exception {
        Path path = dir.resolve("aqua-tier-tagger.json");
        // The first text has a wrong-typed refreshSeconds and the second is truncated JSON. Both
        // drop even the valid tierFormat, so the whole file is rejected, not single fields.
        for (String text : new String[] {"{\"tierFormat\": \"[%tier%] \", \"refreshSeconds\": \"often\"}",
                "{\"modeUrls\": {\"lmp\": "}) {
            Files.writeString(path, text);
            TierTaggerConfig config = TierTaggerConfig.load(path);
            assertEquals("%tier%", config.getTierFormat());
            assertEquals(180, config.getRefreshSeconds());
            assertEquals(8, config.getModeUrls().size());
        }
    }
}
