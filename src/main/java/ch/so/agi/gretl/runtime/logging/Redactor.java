package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.runner.FailureInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Masks the secrets of a run in everything the LoggingPipeline hands to its sinks. */
public final class Redactor {
    private static final String MASK = "***";

    /** Longest first, so that a secret inside another one leaves no part of the longer showing. */
    private final List<String> secrets;

    public Redactor(Collection<String> secrets) {
        this.secrets = secrets.stream()
                .filter(secret -> secret != null && !secret.isBlank())
                .distinct()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .toList();
    }

    public String redact(String value) {
        if (value == null) {
            return null;
        }
        var result = value;
        for (var secret : secrets) {
            result = result.replace(secret, MASK);
        }
        return result;
    }

    /** Only the messages are masked; ids, types, frames and sources stay as they are. */
    public FailureInfo redact(FailureInfo failure) {
        return new FailureInfo(
                failure.id(),
                failure.type(),
                redact(failure.message()),
                failure.causes().stream().map(this::redact).toList(),
                failure.suppressed().stream().map(this::redact).toList(),
                failure.truncated(),
                failure.frames(),
                failure.framesTruncated(),
                failure.source(),
                failure.diagnostic());
    }

    /** Keys and their order stay; only the values are masked. */
    public Map<String, String> redactFields(Map<String, String> fields) {
        Map<String, String> result = new LinkedHashMap<>();
        fields.forEach((key, value) -> result.put(key, redact(value)));
        return result;
    }
}
