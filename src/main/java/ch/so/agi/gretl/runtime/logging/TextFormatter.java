/*
 * Renders log events and problem reports as human-readable text with UTC millisecond timestamps
 * and locale-dependent titles and labels. Events below ERROR become a single line of key=value
 * pairs after a title and the bracketed event name, plus an indented failure tree when a failure
 * is attached. Error events and problems become a header line followed by indented "label: value"
 * lines built from an insertion-ordered map, and nested failures are appended recursively with
 * growing indentation. Titles and labels come from Messages for the configured locale and fall
 * back to the event name or a German default.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.SourceLocation;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class TextFormatter {
    /**
     * Used for every Messages lookup. Formatting keeps no other per-instance state.
     */
    private final Locale locale;

    public TextFormatter() {
        // The default locale matches the German fallback texts used when a key is missing.
        this(Locale.GERMAN);
    }

    public TextFormatter(Locale locale) {
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    /**
     * The literal Z is correct only because timestamp() converts to a UTC offset first.
     * Milliseconds are always printed as three digits.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'");

    public String format(LogEvent event) {
        // Only ERROR switches to the multi-line layout. Every other level gets the single-line
        // layout.
        if (event.level() == LogLevel.ERROR) {
            return formatErrorEvent(event);
        }
        StringBuilder out = new StringBuilder();
        out.append(timestamp(event.timestamp())).append(' ').append(event.level()).append(' ')
                .append(title(event.eventName())).append(" [").append(event.eventName()).append(']');
        // The order here is task, invocation, operation. The error layout lists operation before
        // invocation.
        event.taskId().ifPresent(value -> out.append(" task=").append(value));
        event.invocationId().ifPresent(value -> out.append(" invocation=").append(value));
        event.operationId().ifPresent(value -> out.append(" operation=").append(value));
        if (!event.message().isBlank()) {
            out.append(": ").append(event.message());
        }
        if (!event.phase().isBlank()) {
            out.append(" phase=").append(event.phase());
        }
        if (!event.outcome().isBlank()) {
            out.append(" outcome=").append(event.outcome());
        }
        // A zero or negative duration is treated as unknown and left out.
        if (event.durationMillis() > 0) {
            out.append(" duration_ms=").append(event.durationMillis());
        }
        if (!event.attributes().isEmpty()) {
            // Attributes are written unescaped in the map's own iteration order and may repeat
            // names such as phase.
            for (Map.Entry<String, String> entry : event.attributes().entrySet()) {
                out.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        if (event.failure().isPresent()) {
            // The whole failure tree starts at depth 0, so its first line is indented by two
            // spaces.
            appendFailure(out, event.failure().orElseThrow(), label("log.field.cause", "Ursache"), 0);
        }
        return out.toString();
    }

    /**
     * Always produces an ERROR header, for problems that are not LogEvents.
     */
    public String formatProblem(Instant timestamp, String code, String title, String message,
            Map<String, String> details) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Inserted first so the message prints first. Because putIfAbsent is used below, a detail
        // under the same label cannot replace it.
        if (message != null && !message.isBlank()) {
            fields.put(label("log.field.message", "Meldung"), message);
        }
        if (details != null) {
            details.forEach(fields::putIfAbsent);
        }
        StringBuilder out = new StringBuilder();
        // A null or blank title falls back to the localized title of the code.
        out.append(timestamp(timestamp)).append(" ERROR ").append(title != null && !title.isBlank() ? title : title(code))
                .append(" [").append(code).append(']');
        appendFields(out, fields);
        return out.toString();
    }

    private String formatErrorEvent(LogEvent event) {
        // The finished-run event gets a shorter summary without message, source, phase or ids.
        if ("gretl.run.finished".equals(event.eventName())) {
            return formatRunFinished(event);
        }
        // Insertion order is print order: ids, diagnostic, message, source, phase, outcome,
        // duration, then attributes.
        Map<String, String> fields = new LinkedHashMap<>();
        event.taskId().ifPresent(value -> fields.put(label("log.field.task", "Task"), value));
        event.operationId().ifPresent(value -> fields.put(label("log.field.operation", "Operation"), value));
        event.invocationId().ifPresent(value -> fields.put(label("log.field.invocation", "Aufruf"), value));
        FailureInfo failure = event.failure().orElse(null);
        if (failure != null) {
            failure.diagnostic().ifPresent(diagnostic -> {
                fields.put(label("log.field.code", "Code"), diagnostic.code());
                diagnostic.field().ifPresent(value -> fields.put(label("log.field.field", "Feld"), value));
                if (!diagnostic.available().isEmpty()) {
                    fields.put(label("log.field.allowed", "Erlaubte Felder"), String.join(", ", diagnostic.available()));
                }
                diagnostic.hint().ifPresent(value -> fields.put(label("log.field.hint", "Hinweis"), value));
            });
        }
        // The event's own message wins. The failure message is used only when it is blank, and a
        // null failure message yields no message line.
        String message = event.message().isBlank()
                ? (failure == null || failure.message() == null ? "" : failure.message())
                : event.message();
        if (!message.isBlank()) {
            fields.put(label("log.field.message", "Meldung"), message);
        }
        if (failure != null) {
            failure.source().ifPresent(value -> fields.put(label("log.field.source", "Quelle"), source(value)));
        }
        if (!event.phase().isBlank()) {
            fields.put(label("log.field.phase", "Phase"), event.phase());
        }
        if (!event.outcome().isBlank()) {
            fields.put(label("log.field.outcome", "Ergebnis"), event.outcome());
        }
        if (event.durationMillis() > 0) {
            fields.put(label("log.field.duration", "Dauer"), event.durationMillis() + " ms");
        }
        if (!event.attributes().isEmpty()) {
            // Attributes only fill keys not set yet, so the built-in labels take precedence.
            event.attributes().forEach((key, value) -> fields.putIfAbsent(key, value));
        }

        StringBuilder out = new StringBuilder();
        out.append(timestamp(event.timestamp())).append(" ERROR ").append(title(event.eventName())).append(" [")
                .append(event.eventName()).append(']');
        appendFields(out, fields);
        // The top failure's own message and type are not repeated as a tree line. Only its causes
        // and suppressed exceptions are listed, at depth 0.
        if (failure != null) {
            for (FailureInfo cause : failure.causes()) {
                appendFailure(out, cause, label("log.field.furtherCause", "Weitere Ursache"), 0);
            }
            for (FailureInfo suppressed : failure.suppressed()) {
                appendFailure(out, suppressed, label("log.field.suppressed", "Unterdrueckte Ausnahme"), 0);
            }
        }
        return out.toString();
    }

    private String formatRunFinished(LogEvent event) {
        Map<String, String> fields = new LinkedHashMap<>();
        FailureInfo failure = event.failure().orElse(null);
        if (failure != null) {
            failure.diagnostic().ifPresent(diagnostic -> {
                fields.put(label("log.field.code", "Code"), diagnostic.code());
                // The key is the literal "Task" rather than a localized label.
                diagnostic.taskId().ifPresent(value -> fields.put("Task", value));
            });
        }
        if (!event.outcome().isBlank()) {
            fields.put(label("log.field.outcome", "Ergebnis"), event.outcome());
        }
        if (event.durationMillis() > 0) {
            fields.put(label("log.field.duration", "Dauer"), event.durationMillis() + " ms");
        }
        // No emptiness check is needed, since forEach on an empty map adds nothing.
        event.attributes().forEach((key, value) -> fields.putIfAbsent(key, value));

        StringBuilder out = new StringBuilder();
        out.append(timestamp(event.timestamp())).append(" ERROR ").append(title(event.eventName())).append(" [")
                .append(event.eventName()).append(']');
        appendFields(out, fields);
        return out.toString();
    }

    private void appendFields(StringBuilder out, Map<String, String> fields) {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Null or blank values are skipped, so an empty hint or attribute produces no line.
            if (entry.getValue() == null || entry.getValue().isBlank()) {
                continue;
            }
            out.append('\n').append("  ").append(entry.getKey()).append(": ").append(entry.getValue());
        }
    }

    private void appendFailure(StringBuilder out, FailureInfo failure, String label, int depth) {
        // Indentation is two spaces per level plus one: depth 0 gives 2 spaces and depth 1 gives
        // 4.
        out.append('\n').append("  ".repeat(depth + 1)).append(label).append(": ");
        String message = failure.message();
        if (message != null && !message.isBlank()) {
            // For example, message "x" with type "java.io.IOException" prints "x (IOException)".
            // Without a message only "IOException" is printed.
            out.append(message).append(" (").append(simpleType(failure.type())).append(')');
        } else {
            out.append(simpleType(failure.type()));
        }
        failure.diagnostic().ifPresent(diagnostic -> out.append(" [").append(diagnostic.code()).append(']'));
        if (failure.source().isPresent()) {
            out.append(" [").append(source(failure.source().orElseThrow())).append(']');
        }
        // Either truncation flag alone adds the marker.
        if (failure.truncated() || failure.framesTruncated()) {
            out.append(" [gekuerzt]");
        }
        // Causes are printed before suppressed exceptions at every level, each one level deeper
        // than its parent.
        for (FailureInfo cause : failure.causes()) {
            appendFailure(out, cause, label("log.field.furtherCause", "Weitere Ursache"), depth + 1);
        }
        for (FailureInfo suppressed : failure.suppressed()) {
            appendFailure(out, suppressed, label("log.field.suppressed", "Unterdrueckte Ausnahme"), depth + 1);
        }
    }

    private String timestamp(Instant instant) {
        return TIMESTAMP.format(instant.atOffset(ZoneOffset.UTC));
    }

    private String title(String eventName) {
        String key = "log.title." + eventName;
        // A missing key shows the raw event name, so unknown events still get a readable header.
        if (Messages.contains(locale, key)) {
            return Messages.get(locale, key);
        }
        return eventName;
    }

    private String label(String key, String fallback) {
        return Messages.contains(locale, key) ? Messages.get(locale, key) : fallback;
    }

    private static String source(SourceLocation source) {
        StringBuilder value = new StringBuilder(source.file()).append(':').append(source.line());
        if (source.column() > 0) {
            value.append(':').append(source.column());
        }
        return value.toString();
    }

    private static String simpleType(String type) {
        // A null or blank type prints "Fehler". A name without a dot is returned unchanged, and
        // otherwise only the part after the last dot is kept.
        if (type == null || type.isBlank()) {
            return "Fehler";
        }
        int dot = type.lastIndexOf('.');
        return dot < 0 ? type : type.substring(dot + 1);
    }
}
