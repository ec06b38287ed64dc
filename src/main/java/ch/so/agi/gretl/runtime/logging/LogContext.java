/*
 * Immutable per-command context shared by the sinks, encoders and MDC identity checks, holding the
 * command id, run id, job name, runtime version, optional environment, locale and optional
 * correlation id. The compact constructor validates every component, so downstream code can rely
 * on non-null values and non-blank strings. The shorter constructors default the correlation id to
 * empty and the locale to German.
 */
package ch.so.agi.gretl.runtime.logging;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record LogContext(
        String commandId,
        UUID runId,
        String jobName,
        String runtimeVersion,
        Optional<String> deploymentEnvironment,
        Locale locale,
        Optional<String> correlationId) {
    public LogContext {
        if (commandId == null || commandId.isBlank()) {
            throw new IllegalArgumentException("commandId must not be blank");
        }
        Objects.requireNonNull(runId, "runId");
        if (jobName == null || jobName.isBlank()) {
            throw new IllegalArgumentException("jobName must not be blank");
        }
        if (runtimeVersion == null || runtimeVersion.isBlank()) {
            throw new IllegalArgumentException("runtimeVersion must not be blank");
        }
        Objects.requireNonNull(deploymentEnvironment, "deploymentEnvironment");
        Objects.requireNonNull(locale, "locale");
        Objects.requireNonNull(correlationId, "correlationId");
        correlationId.ifPresent(value -> {
            // A correlation id must be non-blank, at most 256 characters long and free of control
            // characters.
            if (value.isBlank() || value.length() > 256 || value.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Invalid correlationId");
            }
        });
    }

    public LogContext(
            String commandId,
            UUID runId,
            String jobName,
            String runtimeVersion,
            Optional<String> deploymentEnvironment,
            Locale locale) {
        this(commandId, runId, jobName, runtimeVersion, deploymentEnvironment, locale, Optional.empty());
    }

    public LogContext(
            String commandId,
            UUID runId,
            String jobName,
            String runtimeVersion,
            Optional<String> deploymentEnvironment) {
        // German becomes the default locale, so EventJson writes the language tag de.
        this(commandId, runId, jobName, runtimeVersion, deploymentEnvironment, Locale.GERMAN);
    }
}
