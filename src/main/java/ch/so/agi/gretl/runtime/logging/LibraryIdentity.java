/*
 * Rebuilds an execution identity from a logging library's MDC map and accepts it only when it
 * names the current run and job. Any missing, malformed or mismatched value gives an empty result
 * instead of an exception.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

record LibraryIdentity(ExecutionIdentity identity, Optional<String> operationId) {
    static Optional<LibraryIdentity> capture(Map<String, String> mdc, LogContext context) {
        if (mdc == null) return Optional.empty();
        try {
            String rawRun = mdc.get(MdcExecutionScope.RUN);
            // A missing run value makes fromString throw NullPointerException, which is caught
            // below.
            UUID run = UUID.fromString(rawRun);
            // The round-trip check rejects non-canonical spellings that fromString still parses,
            // such as uppercase hex digits.
            if (!run.toString().equals(rawRun) || !run.equals(context.runId())
                    || !context.jobName().equals(mdc.get(MdcExecutionScope.JOB))) {
                return Optional.empty();
            }
            Optional<String> task = value(mdc, MdcExecutionScope.TASK);
            Optional<String> invocation = value(mdc, MdcExecutionScope.INVOCATION);
            Optional<String> operation = value(mdc, MdcExecutionScope.OPERATION);
            // Invocation and operation ids must both be present or both be absent.
            if (invocation.isPresent() != operation.isPresent()) return Optional.empty();
            return Optional.of(new LibraryIdentity(
                    new ExecutionIdentity(run, context.jobName(), task, invocation), operation));
        } catch (IllegalArgumentException | NullPointerException exception) {
            return Optional.empty();
        }
    }

    private static Optional<String> value(Map<String, String> mdc, String key) {
        String value = mdc.get(key);
        // An absent key yields empty, while a present but blank value or one with control
        // characters is rejected through the exception that capture catches.
        if (value != null && (value.isBlank() || value.chars().anyMatch(Character::isISOControl))) {
            throw new IllegalArgumentException("Invalid reserved MDC identity");
        }
        return Optional.ofNullable(value);
    }
}
