/*
 * Turns run events, script messages and library log records into numbered, redacted LogEvents.
 * Each LogEvent goes to the console sink and, when enabled and a path is given, to the event file
 * sink. All entry points end in emit under the instance lock, so sequence numbers and sink writes
 * keep one order. Sink or MDC scope failures mark a degraded state that yields a single WARN event
 * per pipeline and shows up in state(). openScope hands out MdcExecutionScope instances whose
 * failures call back into the pipeline.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.RunEvent;
import ch.so.agi.gretl.runtime.runner.RunEventSink;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Einziger Eigentümer der Beobachtbarkeitssenken einer laufenden Ausführung: Konsole und Event-Log
 * erhalten denselben kanonischen LogEvent.
 */
public final class LoggingPipeline implements RunEventSink, AutoCloseable {
    private final LoggingConfig config;
    private final LogContext context;
    private final Redactor redactor;
    private final Clock clock;
    private final ConsoleSink console;
    private final EventFileSink file;
    /**
     * Per-pipeline counter starting at 1; every canonical event, including the degraded warning,
     * takes the next number.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Ensures the degraded warning appears at most once per pipeline, whichever path detects the
     * problem first.
     */
    private boolean degradedNotified;
    /**
     * Set once an MDC scope failed to open or restore; from then on library events drop task,
     * invocation and operation ids because the MDC can no longer be relied on.
     */
    private boolean scopeDegraded;

    public LoggingPipeline(
            LoggingConfig config,
            LogContext context,
            Redactor redactor,
            PrintStream stderr,
            Path eventFile,
            Clock clock)
            throws IOException {
        this.config = Objects.requireNonNull(config, "config");
        this.context = Objects.requireNonNull(context, "context");
        this.redactor = Objects.requireNonNull(redactor, "redactor");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.console = new ConsoleSink(Objects.requireNonNull(stderr, "stderr"), config, this.context);
        // The file sink exists only when the config enables it and a path is given; every later
        // use checks for null.
        this.file = config.eventFile() && eventFile != null
                ? new EventFileSink(eventFile, config, this.context)
                : null;
    }

    public synchronized void emit(RunEvent event) {
        Objects.requireNonNull(event, "event");
        // The id built below joins command id and this number, e.g. command id "c1" and the third
        // event give "c1:3"; events lacking run id or job name take those of the context.
        var number = sequence.incrementAndGet();
        var canonical = new LogEvent(
                number,
                context.commandId() + ":" + number,
                context.commandId(),
                event.timestamp(),
                event.level(),
                event.eventName(),
                redactor.redact(event.message()),
                event.runId().or(() -> Optional.of(context.runId())),
                event.jobName().or(() -> Optional.of(context.jobName())),
                event.taskId(),
                event.invocationId(),
                event.operationId(),
                event.phase(),
                event.outcome(),
                event.durationMillis(),
                contextualFields(event.attributes()),
                event.failure().map(redactor::redact),
                event.failure().flatMap(FailureInfo::source));
        // The console is written before the file; whether a sink now reports degraded is checked
        // after both writes.
        console.write(canonical);
        if (file != null) {
            file.write(canonical);
        }
        if ((scopeDegraded
                        || console.degraded()
                        || file != null && file.snapshot().degraded())
                && !degradedNotified) {
            // The flag is set before writing, so later events never repeat the warning.
            degradedNotified = true;
            // Built here rather than passed to emit; it takes the next sequence number, and
            // sequence.get() reads that same value because the lock is held.
            var warning = new LogEvent(
                    sequence.incrementAndGet(),
                    context.commandId() + ":" + sequence.get(),
                    context.commandId(),
                    clock.instant(),
                    LogLevel.WARN,
                    "gretl.logging.degraded",
                    "Die Beobachtbarkeit ist beeintraechtigt; der fachliche Runstatus bleibt davon unberuehrt.",
                    Optional.of(context.runId()),
                    Optional.of(context.jobName()),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    "logging",
                    "",
                    0L,
                    contextualFields(Map.of()),
                    Optional.empty(),
                    Optional.empty());
            // The warning only goes to sinks that are still working.
            if (!console.degraded()) {
                console.write(warning);
            }
            if (file != null && !file.snapshot().degraded()) {
                file.write(warning);
            }
        }
    }

    /**
     * If creating the scope throws, its constructor has already restored the MDC; the pipeline
     * marks itself degraded and returns a no-op scope so the caller's try-with-resources still
     * works.
     */
    public synchronized Scope openScope(ExecutionIdentity identity, Optional<String> operationId) {
        try {
            return new MdcExecutionScope(identity, operationId, this::scopeFailed);
        } catch (RuntimeException failure) {
            scopeFailed();
            return Scope.NO_OP;
        }
    }

    /**
     * Callback for MdcExecutionScope failures, which may come from another thread, hence the lock.
     */
    private synchronized void scopeFailed() {
        scopeDegraded = true;
        // degradedNotified is set before emit, so emit's own degraded check is skipped and this
        // event is the only warning; e.g. a foreign-thread close yields exactly one WARN
        // "gretl.logging.degraded".
        if (!degradedNotified) {
            degradedNotified = true;
            emit(new RunEvent(
                    "gretl.logging.degraded",
                    "Logging-Scope konnte nicht sicher wiederhergestellt werden.",
                    clock.instant(),
                    LogLevel.WARN,
                    Optional.of(context.runId()),
                    Optional.of(context.jobName()),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    "logging",
                    "",
                    0L,
                    Map.of(),
                    Optional.empty()));
        }
    }

    /**
     * Script output is emitted at INFO with the pipeline's run and job and no task or operation
     * ids.
     */
    public synchronized void scriptMessage(String message) {
        emit(new RunEvent(
                "gretl.script.message",
                message,
                clock.instant(),
                LogLevel.INFO,
                Optional.of(context.runId()),
                Optional.of(context.jobName()),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                "script",
                "",
                0L,
                Map.of(),
                Optional.empty()));
    }

    /**
     * Drops any caller-supplied correlation.id and puts back the context's one if present, so
     * events carry only the run's correlation id; the whole map is then redacted.
     */
    private Map<String, String> contextualFields(Map<String, String> fields) {
        Map<String, String> result = new LinkedHashMap<>(fields);
        result.remove("correlation.id");
        context.correlationId().ifPresent(value -> result.put("correlation.id", value));
        return redactor.redactFields(result);
    }

    public synchronized void libraryMessage(
            LogLevel level, String logger, String message, Throwable cause) {
        // A null cause yields no failure info.
        libraryEvent(level, logger, message, Optional.ofNullable(cause).map(FailureInfo::from));
    }

    public synchronized void libraryEvent(
            LogLevel level, String logger, String message, Optional<FailureInfo> failure) {
        libraryEvent(level, logger, message, failure, Optional.empty(), clock.instant());
    }

    synchronized void libraryEvent(
            LogLevel level,
            String logger,
            String message,
            Optional<FailureInfo> failure,
            Optional<LibraryIdentity> snapshot,
            Instant timestamp) {
        // Task, invocation and operation ids from the logging thread's MDC are kept only when no
        // scope has failed and the snapshot names this pipeline's run and job; otherwise the event
        // carries just run id and job name.
        var trusted = scopeDegraded
                ? Optional.<LibraryIdentity>empty()
                : snapshot.filter(s -> s.identity().runId().equals(context.runId())
                        && s.identity().jobName().equals(context.jobName()));
        // The logger name goes into the attributes; Map.of rejects a null name with
        // NullPointerException.
        emit(new RunEvent(
                "gretl.library.log",
                message,
                timestamp,
                level,
                Optional.of(context.runId()),
                Optional.of(context.jobName()),
                trusted.flatMap(s -> s.identity().taskId()),
                trusted.flatMap(s -> s.identity().invocationId()),
                trusted.flatMap(LibraryIdentity::operationId),
                "library",
                "",
                0L,
                Map.of("logger", logger),
                failure));
    }

    public synchronized LoggingState state() {
        // One snapshot feeds all file-related fields, so they describe the same moment.
        var snapshot = file == null ? null : file.snapshot();
        return new LoggingState(
                config.format(),
                config.eventFile(),
                snapshot == null ? Optional.empty() : Optional.of(snapshot.path()),
                scopeDegraded || console.degraded() || snapshot != null && snapshot.degraded(),
                snapshot != null && snapshot.truncated(),
                snapshot != null && snapshot.lost(),
                snapshot == null ? 0L : snapshot.recordTruncations());
    }

    public LoggingConfig config() {
        return config;
    }

    public LogContext context() {
        return context;
    }

    @Override
    public synchronized void close() {
        // Only the event file is closed; the console stream belongs to the caller and stays open.
        if (file != null) {
            file.close();
        }
    }

    /**
     * Builds the same script event as scriptMessage without a pipeline, for callers that supply
     * run id, job name and time themselves.
     */
    public static RunEvent scriptEvent(
            String message, UUID runId, String jobName, Instant timestamp) {
        return new RunEvent(
                "gretl.script.message",
                message,
                timestamp,
                LogLevel.INFO,
                Optional.of(runId),
                Optional.of(jobName),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                "script",
                "",
                0L,
                Map.of(),
                Optional.empty());
    }
}
