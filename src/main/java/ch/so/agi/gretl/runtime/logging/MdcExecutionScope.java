/*
 * Pushes a run, job, task, invocation and operation identity into the current thread's SLF4J MDC
 * and restores the earlier values on close, so scopes nest. It also records a JUL boundary: the
 * sequence number of a freshly created LogRecord. From it, isCurrentJulRecord tells whether a JUL
 * record was created on this thread after the innermost open scope began. Restore problems and
 * closes from a foreign thread go to the failure callback instead of being thrown.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.runner.RunEventSink;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.slf4j.MDC;

/** Setzt den MDC-Ausführungskontext und stellt den vorherigen Zustand beim Schliessen wieder her. */
final class MdcExecutionScope implements RunEventSink.Scope {
    static final String RUN = "gretl.run_id";
    static final String JOB = "gretl.job_name";
    static final String TASK = "gretl.task_id";
    static final String INVOCATION = "gretl.invocation_id";
    static final String OPERATION = "gretl.operation_id";
    static final List<String> KEYS = List.of(RUN, JOB, TASK, INVOCATION, OPERATION);
    /**
     * Per-thread lowest JUL sequence number belonging to the current scope; null when no scope is
     * open.
     */
    private static final ThreadLocal<Long> JUL_BOUNDARY = new ThreadLocal<>();

    private final Map<String, String> previous = new LinkedHashMap<>();

    /**
     * Field initializers run before the constructor body, so this holds the outer scope's
     * boundary, or null, and owner is the opening thread.
     */
    private final Long previousJulBoundary = JUL_BOUNDARY.get();

    private final Thread owner = Thread.currentThread();
    private final Runnable failure;
    private boolean closed;

    MdcExecutionScope(ExecutionIdentity identity, Optional<String> operationId, Runnable failure) {
        this.failure = failure;
        for (var key : KEYS) {
            // A null from MDC.get means the key was absent, and restore then removes it.
            previous.put(key, MDC.get(key));
        }
        try {
            set(RUN, identity.runId().toString());
            set(JOB, identity.jobName());
            set(TASK, identity.taskId().orElse(null));
            set(INVOCATION, identity.invocationId().orElse(null));
            set(OPERATION, operationId.orElse(null));
            JUL_BOUNDARY.set(newJulBoundary());
        } catch (RuntimeException exception) {
            // Partial changes are undone before rethrowing, so a failed open leaves the MDC as it
            // was.
            restore();
            throw exception;
        }
    }

    /**
     * An absent value removes the key rather than keeping an outer scope's value, e.g. a task-less
     * inner scope clears the outer task id.
     */
    private static void set(String key, String value) {
        if (value == null) {
            MDC.remove(key);
        } else {
            MDC.put(key, value);
        }
    }

    private void restore() {
        var failed = false;
        // Every key is restored even if one fails; the failure is reported once after the loop.
        for (var entry : previous.entrySet()) {
            try {
                set(entry.getKey(), entry.getValue());
            } catch (RuntimeException exception) {
                failed = true;
            }
        }
        if (previousJulBoundary == null) {
            JUL_BOUNDARY.remove();
        } else {
            // The outer scope gets a fresh boundary, not its old one, so only JUL records created
            // from now on count as inside it.
            JUL_BOUNDARY.set(newJulBoundary());
        }
        if (failed) {
            failure.run();
        }
    }

    private static long newJulBoundary() {
        // Each new LogRecord receives a higher sequence number, so this is a lower bound for
        // records created afterwards.
        return new LogRecord(Level.OFF, "").getSequenceNumber();
    }

    static boolean isCurrentJulRecord(LogRecord record) {
        var boundary = JUL_BOUNDARY.get();
        return boundary != null && record.getSequenceNumber() >= boundary;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Closing from another thread only reports failure and leaves the scope open, since MDC
        // and boundary are per thread; the owner can still close it later.
        if (Thread.currentThread() != owner) {
            failure.run();
            return;
        }
        closed = true;
        restore();
    }
}
