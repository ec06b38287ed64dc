/*
 * Immutable logging settings of a run whose canonical constructor checks every bound, so each
 * instance is valid, including the copies made by the with methods. Sizes, intervals and library
 * logger prefixes are validated there. defaults() yields TEXT output at INFO with the event file
 * on, and enables compares a message level with the configured threshold.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.LogLevel;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Validierte, unveränderliche Beobachtbarkeitsoptionen eines Runs. */
public record LoggingConfig(
        LoggingConfig.Format format,
        LogLevel level,
        Map<String, LogLevel> libraryLevels,
        boolean eventFile,
        int maxRecordBytes,
        long maxEventFileBytes,
        Duration progressInterval,
        Duration heartbeatInterval) {
    public enum Format {
        TEXT,
        JSON
    }

    /**
     * Defaults lie inside the ranges the constructor enforces: 16 KiB per record and 128 MiB per
     * event file.
     */
    public static final int DEFAULT_MAX_RECORD_BYTES = 16_384;
    public static final long DEFAULT_MAX_EVENT_FILE_BYTES = 128L * 1024 * 1024;
    public static final Duration DEFAULT_PROGRESS_INTERVAL = Duration.ofSeconds(10);
    public static final Duration DEFAULT_HEARTBEAT_INTERVAL = Duration.ofSeconds(30);

    public LoggingConfig {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(level, "level");
        // Map.copyOf makes the map unmodifiable and rejects a null map, key or value with
        // NullPointerException; the loop below checks this copy.
        libraryLevels = Map.copyOf(libraryLevels);
        // Allowed record size is 4 KiB to 64 KiB inclusive.
        if (maxRecordBytes < 4_096 || maxRecordBytes > 65_536) {
            throw new IllegalArgumentException("maxRecordBytes must be between 4096 and 65536");
        }
        // Allowed event file size is 1 MiB to 1 GiB inclusive.
        if (maxEventFileBytes < 1_048_576L || maxEventFileBytes > 1_073_741_824L) {
            throw new IllegalArgumentException(
                    "maxEventFileBytes must be between 1048576 and 1073741824");
        }
        checkInterval(progressInterval, "progressInterval");
        checkInterval(heartbeatInterval, "heartbeatInterval");
        // Keys are logger name prefixes that LogbackBridge passes to Logback; blank names or names
        // with control characters are rejected.
        for (var entry : libraryLevels.entrySet()) {
            if (entry.getKey() == null
                    || entry.getKey().isBlank()
                    || entry.getKey().chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("libraryLevels prefix must not be blank/control");
            }
            Objects.requireNonNull(entry.getValue(), "library level");
        }
    }

    public static LoggingConfig defaults() {
        return new LoggingConfig(
                Format.TEXT,
                LogLevel.INFO,
                Map.of(),
                true,
                DEFAULT_MAX_RECORD_BYTES,
                DEFAULT_MAX_EVENT_FILE_BYTES,
                DEFAULT_PROGRESS_INTERVAL,
                DEFAULT_HEARTBEAT_INTERVAL);
    }

    /**
     * A null argument keeps the current value, so a caller can override just one of the two
     * options.
     */
    public LoggingConfig withOverrides(Format formatOverride, LogLevel levelOverride) {
        return new LoggingConfig(
                formatOverride == null ? format : formatOverride,
                levelOverride == null ? level : levelOverride,
                libraryLevels,
                eventFile,
                maxRecordBytes,
                maxEventFileBytes,
                progressInterval,
                heartbeatInterval);
    }

    /**
     * Goes through the constructor again, so the new map is copied and validated.
     */
    public LoggingConfig withLibraryLevels(Map<String, LogLevel> levels) {
        return new LoggingConfig(
                format,
                level,
                levels,
                eventFile,
                maxRecordBytes,
                maxEventFileBytes,
                progressInterval,
                heartbeatInterval);
    }

    /**
     * Compares declaration positions: a message passes when its constant is declared at or after
     * the configured level; with the order TRACE, DEBUG, INFO, WARN, ERROR, level INFO lets WARN
     * pass but not DEBUG.
     */
    public boolean enables(LogLevel messageLevel) {
        return messageLevel.ordinal() >= level.ordinal();
    }

    /** Kopie der Basis mit geändertem Event-File-Schalter. */
    public static LoggingConfig withEventFile(LoggingConfig base, boolean enabled) {
        return new LoggingConfig(
                base.format,
                base.level,
                base.libraryLevels,
                enabled,
                base.maxRecordBytes,
                base.maxEventFileBytes,
                base.progressInterval,
                base.heartbeatInterval);
    }

    /**
     * Returns a new mutable, insertion-ordered map for assembling library levels before handing
     * them to the constructor.
     */
    public static Map<String, LogLevel> emptyLibraryLevels() {
        return new LinkedHashMap<>();
    }

    private static void checkInterval(Duration duration, String field) {
        Objects.requireNonNull(duration, field);
        // Accepts 1 second to 24 hours inclusive; e.g. 500 ms or 25 h throw
        // IllegalArgumentException.
        if (duration.isNegative()
                || duration.isZero()
                || duration.compareTo(Duration.ofSeconds(1)) < 0
                || duration.compareTo(Duration.ofHours(24)) > 0) {
            throw new IllegalArgumentException(field + " must be between PT1S and PT24H");
        }
    }
}
