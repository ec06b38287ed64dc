package ch.so.agi.gretl.runtime.api;

/**
 * Log levels from least to most severe. ConsoleSink and LoggingConfig compare ordinals, so the
 * declaration order is part of the contract.
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
