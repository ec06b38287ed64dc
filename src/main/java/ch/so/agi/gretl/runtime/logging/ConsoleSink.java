/*
 * Writes log events to a PrintStream, either as JSON records through RecordEncoder or as text
 * through TextFormatter, after dropping events below the configured level. Full failure detail
 * goes out only the first time a failure id is seen, and later events that carry the same failure
 * are written without it. A stream error or runtime exception puts the sink into a degraded state,
 * after which every event is dropped silently. Both public methods are synchronized, so the
 * seen-id set and the degraded flag are guarded by the instance lock.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.runner.FailureInfo;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

final class ConsoleSink {
    private final PrintStream stream;
    private final LoggingConfig config;
    private final LogContext context;
    private final RecordEncoder encoder;
    private final TextFormatter text;
    /**
     * Failure ids already written with full detail, so repeated failures are shown once.
     */
    private final Set<String> detailIds = new HashSet<>();
    private boolean degraded;

    ConsoleSink(PrintStream stream, LoggingConfig config, LogContext context) {
        this.stream = stream;
        this.config = config;
        this.context = context;
        encoder = new RecordEncoder(context);
        text = new TextFormatter(context.locale());
    }

    synchronized void write(LogEvent event) {
        // Compares enum ordinals, so events whose level ordinal is lower than the configured one
        // are skipped, and a degraded sink skips everything.
        if (degraded || event.level().ordinal() < config.level().ordinal()) {
            return;
        }
        // Detail is left out only when this event's failure id was already recorded after an
        // earlier write.
        boolean includeDetail = !detailIds.contains(event.failure().map(FailureInfo::id).orElse(""));
        try {
            if (config.format() == LoggingConfig.Format.JSON) {
                RecordEncoder.Encoded encoded = encoder.encode(event, config.maxRecordBytes(), includeDetail);
                stream.write(encoded.bytes(), 0, encoded.bytes().length);
            } else {
                // The text form has no short reference, so a repeated failure is removed from the
                // event entirely.
                LogEvent effective = includeDetail ? event : withoutFailure(event);
                stream.println(text.format(effective));
            }
            stream.flush();
            // PrintStream does not throw IOException, so checkError is the only signal that a
            // write or flush failed.
            if (stream.checkError()) degraded = true;
            // The id is recorded only when no exception was thrown, so a failed attempt leaves the
            // next occurrence still eligible for full detail.
            if (includeDetail) event.failure().ifPresent(failure -> detailIds.add(failure.id()));
        } catch (RuntimeException exception) {
            degraded = true;
        }
    }

    synchronized boolean degraded() {
        return degraded;
    }

    private static LogEvent withoutFailure(LogEvent event) {
        return new LogEvent(
                event.sequence(),
                event.eventId(),
                event.commandId(),
                event.timestamp(),
                event.level(),
                event.eventName(),
                event.message(),
                event.runId(),
                event.jobName(),
                event.taskId(),
                event.invocationId(),
                event.operationId(),
                event.phase(),
                event.outcome(),
                event.durationMillis(),
                event.attributes(),
                Optional.empty(),
                event.source());
    }
}
