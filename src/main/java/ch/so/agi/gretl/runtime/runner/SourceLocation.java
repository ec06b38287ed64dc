package ch.so.agi.gretl.runtime.runner;

/** A place in a file; a line or column of zero or less means it is unknown. */
public record SourceLocation(String file, int line, int column) {}
