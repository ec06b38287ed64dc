/*
 * Routes all library logging into a LoggingPipeline. install requires Logback to be the SLF4J
 * backend and resets its context. It then sets a WARN root level plus the configured per-prefix
 * levels and attaches LibraryAppender, which turns each Logback event into a pipeline library
 * event. JUL is redirected by replacing every root JUL handler with OriginJulBridge, which
 * forwards records to SLF4J. When a record was not created inside the current thread's
 * MdcExecutionScope, OriginJulBridge first opens a run-level scope. close undoes both hooks but
 * leaves the Logback context itself running.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.SourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.LogRecord;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Brücke zwischen JUL, SLF4J und Logback. Genau ein Logback-Provider muss aktiv sein; alle
 * Library-Logger landen in der LoggingPipeline.
 */
public final class LogbackBridge implements AutoCloseable {
    /**
     * Logback context captured at install; close detaches the appender from its root logger.
     */
    private final LoggerContext loggerContext;
    private final LibraryAppender appender;

    private LogbackBridge(LoggerContext loggerContext, LibraryAppender appender) {
        this.loggerContext = loggerContext;
        this.appender = appender;
    }

    /**
     * Installiert die Bridges. Ein fremder ILoggerFactory-Provider ist ein Vertragsfehler,
     * nicht nur eine Log-Nebenwirkung.
     */
    public static LogbackBridge install(LoggingPipeline pipeline, LoggingConfig config) {
        Objects.requireNonNull(pipeline, "pipeline");
        Objects.requireNonNull(config, "config");
        // The pattern match below both checks the provider and binds the context; with any other
        // SLF4J backend the bridge refuses to install instead of letting library logs go
        // elsewhere.
        var factory = LoggerFactory.getILoggerFactory();
        if (!(factory instanceof LoggerContext loggerContext)) {
            throw new IllegalStateException("Exactly one Logback provider must be active, found: "
                    + factory.getClass().getName());
        }
        // reset drops previously configured appenders and levels, so only this bridge's appender
        // and levels remain in effect.
        loggerContext.reset();
        loggerContext.setName("gretl");
        var root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        // Library loggers without a configured prefix therefore pass only WARN and ERROR; e.g. an
        // entry mapping "org.apache" to DEBUG lets DEBUG from org.apache.* through while other
        // libraries stay at WARN.
        root.setLevel(Level.WARN);
        for (var entry : config.libraryLevels().entrySet()) {
            loggerContext.getLogger(entry.getKey()).setLevel(toLogback(entry.getValue()));
        }
        var appender = new LibraryAppender(pipeline);
        appender.setContext(loggerContext);
        appender.setName("gretl-library");
        // The appender is started before it is attached because AppenderBase ignores events while
        // not started.
        appender.start();
        root.addAppender(appender);
        // Removes every handler from the JUL root logger, including a default console handler, so
        // JUL records are not printed a second time outside the pipeline.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        java.util.logging.Logger.getLogger("").addHandler(new OriginJulBridge(pipeline));
        return new LogbackBridge(loggerContext, appender);
    }

    /**
     * JUL handler that forwards through SLF4J, and so to LibraryAppender. A record created outside
     * the current execution scope still gets at least the run and job identity.
     */
    private static final class OriginJulBridge extends SLF4JBridgeHandler {
        private final LoggingPipeline pipeline;

        OriginJulBridge(LoggingPipeline pipeline) {
            this.pipeline = pipeline;
        }

        @Override
        public void publish(LogRecord record) {
            // Because && binds tighter than ||, a record is forwarded unchanged when it is null or
            // was created on this thread after the innermost MdcExecutionScope opened, since the
            // MDC then already describes it. Records from other threads or from before the scope
            // get a temporary scope with only run id and job name, so no stale task or operation
            // ids are attached.
            if (record == null || record.getLongThreadID() == Thread.currentThread()
                    .threadId() && MdcExecutionScope.isCurrentJulRecord(record)) {
                super.publish(record);
                return;
            }
            var context = pipeline.context();
            // try-with-resources restores the previous MDC after forwarding, even when publishing
            // throws.
            try (var ignored = pipeline.openScope(new ExecutionIdentity(
                    context.runId(),
                    context.jobName(),
                    Optional.empty(),
                    Optional.empty()), Optional.empty())) {
                super.publish(record);
            }
        }
    }

    /**
     * Deinstalliert die JUL-Bridge und löst den Appender von Logback; kein globales
     * LoggerContext.stop().
     */
    @Override
    public void close() {
        try {
            // uninstall targets SLF4JBridgeHandler instances on the JUL root logger, which
            // includes OriginJulBridge as a subclass; the handlers removed at install are not put
            // back.
            SLF4JBridgeHandler.uninstall();
        } catch (RuntimeException ignored) {
            // Ein inkompatibler JUL-Zustand darf die Schließarbeit nicht unterbrechen.
        }
        // Stopping first makes AppenderBase ignore events that still arrive before the appender is
        // detached.
        appender.stop();
        var root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        root.detachAppender(appender);
    }

    /**
     * Exhaustive switch over the five LogLevel constants; a null level throws
     * NullPointerException.
     */
    static Level toLogback(LogLevel level) {
        return switch (level) {
            case TRACE -> Level.TRACE;
            case DEBUG -> Level.DEBUG;
            case INFO -> Level.INFO;
            case WARN -> Level.WARN;
            case ERROR -> Level.ERROR;
        };
    }

    /**
     * Compares by identity against Logback's shared level constants; INFO and every other value,
     * such as OFF, ALL or null, map to INFO.
     */
    static LogLevel fromLogback(Level level) {
        if (level == Level.TRACE) {
            return LogLevel.TRACE;
        }
        if (level == Level.DEBUG) {
            return LogLevel.DEBUG;
        }
        if (level == Level.WARN) {
            return LogLevel.WARN;
        }
        if (level == Level.ERROR) {
            return LogLevel.ERROR;
        }
        return LogLevel.INFO;
    }

    /**
     * Appender on the Logback root logger that converts each event into a pipeline library event,
     * keeping the original event time and the MDC map taken when the event was logged.
     */
    private static final class LibraryAppender extends AppenderBase<ILoggingEvent> {
        private final LoggingPipeline pipeline;

        private LibraryAppender(LoggingPipeline pipeline) {
            this.pipeline = pipeline;
        }

        @Override
        protected void append(ILoggingEvent event) {
            try {
                if (event == null) {
                    return;
                }
                // The MDC snapshot lets the pipeline attach task, invocation and operation ids,
                // which it keeps only when run id and job name match its own context; a null
                // logger name makes the pipeline's Map.of throw, which the catch below absorbs.
                pipeline.libraryEvent(
                        fromLogback(event.getLevel()),
                        event.getLoggerName(),
                        event.getFormattedMessage(),
                        failure(event.getThrowableProxy()),
                        LibraryIdentity.capture(event.getMDCPropertyMap(), pipeline.context()),
                        event.getInstant());
            } catch (Throwable ignored) {
                // Library-Logging darf den Run nicht verändern.
            }
        }
    }

    /**
     * One random id is shared by every node of the captured cause and suppressed tree, so all
     * parts of one failure can be correlated.
     */
    static Optional<FailureInfo> failure(IThrowableProxy proxy) {
        if (proxy == null) {
            return Optional.empty();
        }
        var id = UUID.randomUUID().toString();
        return Optional.of(capture(proxy, id, 0));
    }

    /**
     * Builds a bounded copy of a throwable proxy: recursion stops at depth 16, at most 8
     * suppressed and 64 frames are kept per node, and each cut is flagged. E.g. a cause chain of
     * 20 throwables yields nodes at depths 0 to 16, the last one marked truncated with no causes
     * or suppressed.
     */
    private static FailureInfo capture(IThrowableProxy proxy, String id, int depth) {
        var truncated = depth >= 16;
        List<FailureInfo> causes = new ArrayList<>();
        if (!truncated && proxy.getCause() != null) {
            causes.add(capture(proxy.getCause(), id, depth + 1));
        }
        List<FailureInfo> suppressed = new ArrayList<>();
        var suppressedRaw = proxy.getSuppressed();
        if (!truncated && suppressedRaw != null) {
            var limit = Math.min(suppressedRaw.length, 8);
            for (var index = 0; index < limit; index++) {
                suppressed.add(capture(suppressedRaw[index], id, depth + 1));
            }
            // Flags the node when suppressed entries were dropped, e.g. 10 suppressed keep 8 and
            // set truncated.
            truncated = suppressedRaw.length > 8;
        }
        var stack = proxy.getStackTraceElementProxyArray();
        var frameLimit = stack == null ? 0 : Math.min(stack.length, 64);
        List<FailureInfo.Frame> frames = new ArrayList<>(frameLimit);
        for (var index = 0; index < frameLimit; index++) {
            var element = stack[index].getStackTraceElement();
            frames.add(new FailureInfo.Frame(
                    element.getClassName(),
                    element.getMethodName(),
                    element.getFileName(),
                    element.getLineNumber()));
        }
        // Frame truncation is reported separately from cause and suppressed truncation.
        var framesTruncated = stack != null && stack.length > 64;
        // The source location is the first kept frame with a non-blank file name and a positive
        // line, so frames lacking them are skipped; the column is always 0.
        var source = frames.stream()
                .filter(frame -> frame.fileName() != null
                        && !frame.fileName().isBlank()
                        && frame.lineNumber() > 0)
                .findFirst()
                .map(frame -> new SourceLocation(frame.fileName(), frame.lineNumber(), 0));
        return new FailureInfo(
                id,
                proxy.getClassName(),
                proxy.getMessage(),
                causes,
                suppressed,
                truncated,
                frames,
                framesTruncated,
                source);
    }
}
