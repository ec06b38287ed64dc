/*
 * Drives SLF4J and java.util.logging loggers through a LogbackBridge installed on a pipeline. It
 * checks which records arrive, in what order and with what identity. The scoped identity reaches
 * only records logged on the scope's own thread within the same run. Nothing arrives once the
 * bridge is closed.
 */
package ch.so.agi.gretl.runtime.logging;

import static ch.so.agi.gretl.runtime.logging.TestEvents.JSON;
import static ch.so.agi.gretl.runtime.logging.TestEvents.RUN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogbackBridgeTest {
    @Test
    void routesSlf4jAndJulRecordsAtTheLibraryLevelsUntilClosed() throws Exception {
        var out = new TestEvents();
        // Only org.example gets DEBUG. Loggers outside that prefix are held above INFO, as the two
        // dropped "zu leise" lines show, though the pipeline itself runs at DEBUG.
        var config = JSON.withOverrides(null, LogLevel.DEBUG).withLibraryLevels(Map.of("org.example", LogLevel.DEBUG));
        var pipeline = out.pipeline(config, null);
        var slf4j = LoggerFactory.getLogger("org.other.Lib");
        var jul = java.util.logging.Logger.getLogger("org.other.Legacy");
        try (var bridge = LogbackBridge.install(pipeline, config)) {
            LoggerFactory.getLogger("org.example.Lib").debug("beispiel-debug");
            slf4j.info("zu leise");
            jul.info("zu leise");
            try (var scope = pipeline.openScope(
                    new ExecutionIdentity(RUN, "job", Optional.of("t1"), Optional.of("i1")), Optional.of("op1"))) {
                slf4j.warn("im-scope");
                jul.warning("jul-im-scope");
                // This record still arrives, but with an empty task_id, since the MDC belongs to
                // the thread that logs.
                var other = new Thread(() -> jul.warning("jul-anderer-thread"));
                other.start();
                other.join();
            }
            // A scope of another run: its record arrives with the pipeline's own run id and
            // without t2, since the foreign identity is not taken.
            try (var foreign = pipeline.openScope(
                    new ExecutionIdentity(UUID.randomUUID(), "job", Optional.of("t2"), Optional.empty()),
                    Optional.empty())) {
                slf4j.error("fremder-run");
            }
            // Closing the bridge inside the try stops the later records. The second close by
            // try-with-resources must then pass without error.
            bridge.close();
            slf4j.error("nach-close");
            jul.severe("nach-close");
        }
        var records = out.records();
        assertEquals(List.of("beispiel-debug", "im-scope", "jul-im-scope", "jul-anderer-thread", "fremder-run"),
                records.stream().map(record -> record.get("message").asText()).toList());
        assertEquals(List.of("", "t1", "t1", "", ""),
                records.stream().map(record -> record.path("task_id").asText()).toList());
        assertEquals("op1", records.get(2).get("operation_id").asText());
        for (var record : records) {
            assertEquals("gretl.library.log", record.get("event_name").asText());
            assertEquals(RUN.toString(), record.get("run_id").asText());
        }
        assertEquals("org.other.Legacy", records.get(3).get("attributes").get("logger").asText());
    }
}
