/*
 * One immutable log record that producers build and that the sinks and EventJson read. The compact
 * constructor requires a sequence of at least 1 and a non-blank event name, and it rejects null
 * for every other required or Optional component. Null message, phase and outcome become empty
 * strings; EventJson omits blank phase and outcome but always writes the message. Attributes are
 * copied with Map.copyOf, so later changes to the caller's map do not reach the event.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.SourceLocation;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record LogEvent(
        long sequence,
        String eventId,
        String commandId,
        Instant timestamp,
        LogLevel level,
        String eventName,
        String message,
        Optional<UUID> runId,
        Optional<String> jobName,
        Optional<String> taskId,
        Optional<String> invocationId,
        Optional<String> operationId,
        String phase,
        String outcome,
        long durationMillis,
        Map<String, String> attributes,
        Optional<FailureInfo> failure,
        Optional<SourceLocation> source) {
    public LogEvent {
        // Sequences start at 1; zero and negative values are rejected.
        if (sequence < 1) {
            throw new IllegalArgumentException("sequence must be positive");
        }
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(commandId, "commandId");
        Objects.requireNonNull(timestamp, "timestamp");
        Objects.requireNonNull(level, "level");
        if (eventName == null || eventName.isBlank()) {
            throw new IllegalArgumentException("eventName must not be blank");
        }
        message = message == null ? "" : message;
        Objects.requireNonNull(runId, "runId");
        Objects.requireNonNull(jobName, "jobName");
        Objects.requireNonNull(taskId, "taskId");
        Objects.requireNonNull(invocationId, "invocationId");
        Objects.requireNonNull(operationId, "operationId");
        phase = phase == null ? "" : phase;
        outcome = outcome == null ? "" : outcome;
        // Map.copyOf throws NullPointerException for a null map or for null keys or values, so
        // attributes must be fully populated.
        attributes = Map.copyOf(attributes);
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(source, "source");
    }
}
