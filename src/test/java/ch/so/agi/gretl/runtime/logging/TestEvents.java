/*
 * Builds the shared fixtures for logging tests: a fixed run context and clock, JSON configs,
 * pipelines whose console output lands in an in-memory buffer, and factories for events and
 * failures. Tests create a pipeline, emit events, then read the buffer back through text() or
 * records(), which parse one JSON document per line.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.RunEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** What the tests share: one run's context, a fixed clock, and pipelines writing to memory. */
final class TestEvents {
    static final Instant NOW = Instant.parse("2026-01-02T03:04:05.006Z");
    /**
     * Fixed at NOW, so every timestamp a pipeline stamps equals the instant put into the events,
     * and expected strings can be written out literally.
     */
    static final Clock CLOCK = Clock.fixed(NOW, ZoneOffset.UTC);
    static final UUID RUN = UUID.fromString("aaaaaaaa-2222-3333-4444-555555555555");
    /**
     * Context named cmd, which matches the cmd:1 id that logEvent assigns.
     */
    static final LogContext CONTEXT =
            new LogContext("cmd", RUN, "job", "1.0", Optional.empty(), Locale.GERMAN, Optional.of("corr-1"));
    static final LoggingConfig JSON = LoggingConfig.defaults().withOverrides(LoggingConfig.Format.JSON, null);
    /** Room for whole failure trees, whose frames from the test runner pass the default bound. */
    static final LoggingConfig WIDE = json(LogLevel.INFO, 65_536, 1_048_576);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Console buffer per instance, so records() sees only the output of the pipelines this object
     * created.
     */
    final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Only format, level and the two byte limits vary; progress and heartbeat intervals stay at
     * their defaults.
     */
    static LoggingConfig json(LogLevel level, int maxRecordBytes, long maxEventFileBytes) {
        return new LoggingConfig(LoggingConfig.Format.JSON, level, Map.of(), true, maxRecordBytes, maxEventFileBytes,
                LoggingConfig.DEFAULT_PROGRESS_INTERVAL, LoggingConfig.DEFAULT_HEARTBEAT_INTERVAL);
    }

    LoggingPipeline pipeline(LoggingConfig config, Path eventFile) throws IOException {
        // The Redactor gets an empty rule list, and the PrintStream is created with autoflush so
        // err holds the records when a test reads it.
        return new LoggingPipeline(config, CONTEXT, new Redactor(List.of()), new PrintStream(err, true), eventFile, CLOCK);
    }

    String text() {
        return err.toString(StandardCharsets.UTF_8);
    }

    List<JsonNode> records() {
        return json(text());
    }

    /**
     * Parses each line as its own JSON document, so a record containing a raw newline would fail
     * here; an empty string gives an empty list. Parse errors are rethrown unchecked because the
     * lambda cannot throw checked exceptions.
     */
    static List<JsonNode> json(String lines) {
        return lines.lines().map(line -> {
            try {
                return MAPPER.readTree(line);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }).toList();
    }

    static List<String> keys(JsonNode node) {
        List<String> keys = new ArrayList<>();
        // Jackson keeps object fields in document order, so tests can assert the order of keys and
        // not only their set.
        node.fieldNames().forEachRemaining(keys::add);
        return keys;
    }

    static RunEvent runEvent(
            String name, LogLevel level, String message, Map<String, String> attributes, Optional<FailureInfo> failure) {
        return new RunEvent(name, message, NOW, level, Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), "", "", 0L, attributes, failure);
    }

    static LogEvent logEvent(String name, LogLevel level, String message, Optional<FailureInfo> failure) {
        // Sequence 1 and id cmd:1, with empty phase and result strings and zero duration.
        return new LogEvent(1, "cmd:1", "cmd", NOW, level, name, message, Optional.of(RUN), Optional.of("job"),
                Optional.empty(), Optional.empty(), Optional.empty(), "", "", 0L, Map.of(), failure, Optional.empty());
    }

    /**
     * A failure with no causes, suppressed entries or frames, and not marked truncated.
     */
    static FailureInfo failure(String id, String message) {
        return new FailureInfo(id, "java.io.IOException", message, List.of(), List.of(), false, List.of(), false,
                Optional.empty());
    }
}
