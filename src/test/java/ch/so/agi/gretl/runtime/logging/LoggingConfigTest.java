/*
 * Checks that LoggingConfig's withers change only what they are given, with null keeping the
 * current value, and that its constructor refuses values one step outside each bound and library
 * prefixes that are blank or hold a line break.
 */
package ch.so.agi.gretl.runtime.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.LogLevel;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LoggingConfigTest {
    @Test
    void overridesReplaceOnlyWhatIsGiven() {
        var defaults = LoggingConfig.defaults();
        // The null level keeps INFO from the defaults, so only the format changes.
        var json = defaults.withOverrides(LoggingConfig.Format.JSON, null);
        assertEquals(LoggingConfig.Format.JSON, json.format());
        assertEquals(LogLevel.INFO, json.level());
        var debug = json.withOverrides(null, LogLevel.DEBUG).withLibraryLevels(Map.of("org.example", LogLevel.TRACE));
        assertEquals(LoggingConfig.Format.JSON, debug.format());
        assertEquals(Map.of("org.example", LogLevel.TRACE), debug.libraryLevels());
        var noFile = LoggingConfig.withEventFile(debug, false);
        assertFalse(noFile.eventFile());
        // Switching the event file off and back on must give a config equal to the one before;
        // withOverrides with two nulls stands for that unchanged config.
        assertEquals(debug.withOverrides(null, null), LoggingConfig.withEventFile(noFile, true));
        assertTrue(defaults.enables(LogLevel.WARN) && defaults.enables(LogLevel.INFO));
        assertFalse(defaults.enables(LogLevel.DEBUG));
    }

    @Test
    void refusesOutOfRangeBoundsAndBadPrefixes() {
        assertEquals(4_096, config(4_096, 1_048_576, Duration.ofSeconds(1), Map.of()).maxRecordBytes());
        // Each call steps one unit past an edge: record bytes 4,095 and 65,537, file bytes
        // 1,048,575 and 1,073,741,825, an interval of 999 ms or one day plus a second, then a
        // blank prefix and one with a newline.
        List<Executable> refused = List.of(
                () -> config(4_095, 1_048_576, Duration.ofSeconds(1), Map.of()),
                () -> config(65_537, 1_048_576, Duration.ofSeconds(1), Map.of()),
                () -> config(4_096, 1_048_575, Duration.ofSeconds(1), Map.of()),
                () -> config(4_096, 1_073_741_825L, Duration.ofSeconds(1), Map.of()),
                () -> config(4_096, 1_048_576, Duration.ofMillis(999), Map.of()),
                () -> config(4_096, 1_048_576, Duration.ofHours(24).plusSeconds(1), Map.of()),
                () -> config(4_096, 1_048_576, Duration.ofSeconds(1), Map.of(" ", LogLevel.INFO)),
                () -> config(4_096, 1_048_576, Duration.ofSeconds(1), Map.of("a\nb", LogLevel.INFO)));
        for (var call : refused) {
            assertThrows(IllegalArgumentException.class, call);
        }
    }

    /**
     * Only record size, file size, interval and library levels vary; format TEXT, level INFO, the
     * event file and the default heartbeat stay fixed.
     */
    private static LoggingConfig config(int record, long file, Duration interval, Map<String, LogLevel> levels) {
        return new LoggingConfig(LoggingConfig.Format.TEXT, LogLevel.INFO, levels, true, record, file, interval,
                LoggingConfig.DEFAULT_HEARTBEAT_INTERVAL);
    }
}
