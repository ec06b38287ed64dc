/*
 * Checks the map EventJson builds for one event: the order of its top-level keys, the keys and
 * order of an error map, how frames and a source location are written, and which keys drop out
 * when an event has nothing for them. A fully filled LogEvent is compared with a bare script
 * message. The difference between the two key lists therefore shows each optional part.
 */
package ch.so.agi.gretl.runtime.logging;

import static ch.so.agi.gretl.runtime.logging.TestEvents.CONTEXT;
import static ch.so.agi.gretl.runtime.logging.TestEvents.NOW;
import static ch.so.agi.gretl.runtime.logging.TestEvents.RUN;
import static ch.so.agi.gretl.runtime.logging.TestEvents.logEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.SourceLocation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class EventJsonTest {
    @Test
    void encodesKeysInOrderAndLeavesOutBlankParts() {
        var source = new SourceLocation("job.gretl", 3, 0);
        // The first frame has only null names and line zero, which Frame turns into blanks. The
        // expected frames list shows it written as an empty map, so blank parts are left out
        // rather than written as "".
        var failure = new FailureInfo("f", "x.Z", "oben", List.of(), List.of(), true,
                List.of(new FailureInfo.Frame(null, null, null, 0), new FailureInfo.Frame("a.B", "run", "B.java", 9)),
                true, Optional.of(source), Optional.of(new FailureInfo.Diagnostic(
                        "E1", Optional.of("t1"), Optional.of("name"), List.of("a"), Optional.of("h"))));
        var full = new LogEvent(1, "cmd:1", "cmd", NOW, LogLevel.WARN, "gretl.task.failed", "m", Optional.of(RUN),
                Optional.of("job"), Optional.of("t1"), Optional.of("i1"), Optional.of("op1"), "execution", "failed",
                5L, Map.of("correlation.id", "c"), Optional.of(failure), Optional.empty());
        var encoded = EventJson.encode(full, CONTEXT, true);
        // The attribute correlation.id also shows up as its own top-level key correlation_id,
        // between locale and run_id. Attributes keeps its place near the end, and error closes the
        // record.
        assertEquals(List.of("schema_version", "timestamp", "sequence", "event_id", "level", "event_name", "message",
                "command_id", "locale", "correlation_id", "run_id", "job_name", "task_id", "invocation_id",
                "operation_id", "phase", "outcome", "duration_ms", "resource", "attributes", "error"),
                List.copyOf(encoded.keySet()));
        assertEquals("2026-01-02T03:04:05.006Z", encoded.get("timestamp"));
        var error = EventJson.failureMap(failure);
        // The diagnostic's fields come between message and source, with the available list written
        // as allowed. The two truncation flags come last.
        assertEquals(List.of("id", "type", "message", "code", "task_id", "field", "allowed", "hint", "source",
                "frames", "frames_truncated", "truncated"), List.copyOf(error.keySet()));
        assertEquals(List.of(Map.of(), Map.of("class", "a.B", "method", "run", "file", "B.java", "line", 9)),
                error.get("frames"));
        assertEquals(Map.of("file", "job.gretl", "line", 3), EventJson.sourceMap(source));
        assertEquals(Optional.of(source), EventJson.sourceOf(full));

        // Only twelve keys remain here: phase, outcome, duration_ms, attributes, error and the
        // task-level ids drop out. Message stays even though it is the empty string.
        var bare = EventJson.encode(logEvent("gretl.script.message", LogLevel.INFO, "", Optional.empty()), CONTEXT,
                true);
        assertEquals(List.of("schema_version", "timestamp", "sequence", "event_id", "level", "event_name", "message",
                "command_id", "locale", "run_id", "job_name", "resource"), List.copyOf(bare.keySet()));
    }
}
