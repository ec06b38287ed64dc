/*
 * Appends JSON-encoded log events to a private event file that has a size budget. Ordinary events
 * may fill only normalLimit, which is the configured maximum minus a reserve. Events accepted by
 * terminal() may also use the reserve. When an ordinary event would cross normalLimit, that event
 * is dropped, the sink is marked truncated and a single warning marker event is written. Anything
 * that would cross the full maximum, or any I/O failure, stops all further writing. As in
 * ConsoleSink, full failure detail is written once per failure id. snapshot() exposes the
 * resulting flags and the count of records cut down by the encoder.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class EventFileSink implements AutoCloseable {
    /**
     * Upper bound of the space held back for terminal events; smaller files reserve only an eighth
     * of their maximum.
     */
    private static final long RESERVE_BYTES = 256 * 1024L;

    private final Path path;
    private final OutputStream output;
    private final LoggingConfig config;
    private final LogContext context;
    private final RecordEncoder encoder;
    /**
     * Byte limit for ordinary events; always at least 1.
     */
    private final long normalLimit;
    private final Set<String> detailIds = new HashSet<>();
    /**
     * Counts only bytes whose write and flush succeeded.
     */
    private long bytesWritten;
    /**
     * Set once an ordinary event was dropped for crossing normalLimit; writing continues for
     * events that still fit.
     */
    private boolean truncated;
    /**
     * Set when an event or the marker would exceed the full maximum; from then on write returns at
     * once.
     */
    private boolean lost;
    private boolean degraded;
    private boolean markerWritten;
    /**
     * Number of records the encoder had to shorten to maxRecordBytes, including records that were
     * then dropped for size.
     */
    private long recordTruncations;

    EventFileSink(Path path, LoggingConfig config, LogContext context) throws IOException {
        this.path = path;
        this.config = config;
        this.context = context;
        encoder = new RecordEncoder(context);
        PrivateDiagnosticFiles.createParents(path.toAbsolutePath().normalize().getParent());
        output = PrivateDiagnosticFiles.newEventFile(path);
        // For example, a maximum of 1048576 bytes reserves 1048576/8 = 131072 bytes, so
        // normalLimit = 917504; a maximum of 4194304 bytes reserves the 262144-byte cap, so
        // normalLimit = 3932160; a maximum of 0 gives max(1, 0) = 1.
        normalLimit = Math.max(1L, config.maxEventFileBytes() - Math.min(RESERVE_BYTES, config.maxEventFileBytes() / 8));
    }

    synchronized void write(LogEvent event) {
        if (lost || degraded) return;
        boolean terminal = terminal(event.eventName());
        // Detail is left out only when this failure id was already written with full detail.
        boolean includeDetail = !detailIds.contains(event.failure().map(FailureInfo::id).orElse(""));
        RecordEncoder.Encoded encoded = encoder.encode(event, config.maxRecordBytes(), includeDetail);
        // The record is encoded before the size checks, because the checks use its encoded byte
        // length.
        recordTruncations += encoded.truncated() ? 1L : 0L;
        long limit = terminal ? config.maxEventFileBytes() : normalLimit;
        // An ordinary event that does not fit is dropped without setting lost, so a later, smaller
        // ordinary event that still fits and any terminal event can still be written.
        if (!terminal && bytesWritten + encoded.bytes().length > normalLimit) {
            truncated = true;
            if (!markerWritten) writeMarker(event);
            return;
        }
        // In effect this applies to terminal events, whose limit is the full maximum; crossing it
        // stops the sink for good.
        if (bytesWritten + encoded.bytes().length > limit) {
            lost = true;
            return;
        }
        writeBytes(encoded.bytes());
        // The failure id is recorded only after the bytes were handed to writeBytes, so a dropped
        // event does not suppress detail later.
        if (includeDetail) event.failure().ifPresent(failure -> detailIds.add(failure.id()));
    }

    /**
     * Builds a WARN event that reuses the trigger's sequence and derives its event id as
     * commandId:sequence, so no separate sequence counter is needed.
     */
    private void writeMarker(LogEvent trigger) {
        markerWritten = true;
        LogEvent marker = new LogEvent(
                trigger.sequence(),
                context.commandId() + ":" + trigger.sequence(),
                context.commandId(),
                Instant.now(),
                LogLevel.WARN,
                "gretl.logging.truncated",
                "Ereignisdatei hat das allgemeine Limit erreicht; weitere normale Ereignisse werden nicht mehr geschrieben.",
                Optional.of(context.runId()),
                Optional.of(context.jobName()),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                "logging",
                "",
                0L,
                Map.of("max_event_file_bytes", Long.toString(config.maxEventFileBytes())),
                Optional.empty(),
                Optional.empty());
        RecordEncoder.Encoded encoded = encoder.encode(marker, config.maxRecordBytes(), true);
        // The marker may use the reserve up to the full maximum; if even that is too small, the
        // sink is marked lost instead.
        if (bytesWritten + encoded.bytes().length <= config.maxEventFileBytes()) {
            writeBytes(encoded.bytes());
        } else {
            lost = true;
        }
    }

    private void writeBytes(byte[] bytes) {
        try {
            output.write(bytes);
            output.flush();
            // The counter grows only after a successful write and flush; a failure sets degraded,
            // which stops later writes.
            bytesWritten += bytes.length;
        } catch (IOException exception) {
            degraded = true;
        }
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(path, degraded, truncated, lost, recordTruncations);
    }

    @Override
    public synchronized void close() {
        try {
            output.close();
        } catch (IOException ignored) {
            // A failing close is reported through the degraded flag in snapshot() rather than by
            // throwing.
            degraded = true;
        }
    }

    /**
     * Events with these names may use the reserved space; gretl.logging.truncated is the marker's
     * own name.
     */
    private static boolean terminal(String eventName) {
        return eventName.equals("gretl.run.finished")
                || eventName.equals("gretl.task.failed")
                || eventName.equals("gretl.cleanup.failed")
                || eventName.equals("gretl.logging.truncated")
                || eventName.equals("gretl.logging.degraded");
    }

    /**
     * Copy of the sink's state, taken under the lock, for reporting after the run.
     */
    record Snapshot(Path path, boolean degraded, boolean truncated, boolean lost, long recordTruncations) {}
}
