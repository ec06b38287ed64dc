package ch.so.agi.gretl.runtime.logging;

import java.nio.file.Path;
import java.util.Optional;

/** Von der LoggingPipeline gelieferter Zustand der Logging-Senken. */
public record LoggingState(
        LoggingConfig.Format format,
        boolean eventFileEnabled,
        Optional<Path> eventFile,
        boolean degraded,
        boolean fileTruncated,
        boolean fileLost,
        long recordTruncations) {}
