/*
 * Pins the exact plain-text layout: a header of timestamp, level, localized title and event name,
 * followed by indented label lines. English labels appear for an English locale, while German,
 * French and the no-argument constructor all produce German labels. A failed task lists every
 * detail and nested failure, while a finished run prints a short summary.
 */
package ch.so.agi.gretl.runtime.logging;

import static ch.so.agi.gretl.runtime.logging.TestEvents.NOW;
import static ch.so.agi.gretl.runtime.logging.TestEvents.RUN;
import static ch.so.agi.gretl.runtime.logging.TestEvents.logEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.SourceLocation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TextFormatterTest {
    /**
     * NOW in ISO-8601 form followed by the level; every expected header starts with it.
     */
    private static final String AT = "2026-01-02T03:04:05.006Z ERROR ";

    @Test
    void labelsAndTitlesFollowTheLocaleWithGermanForOthers() {
        var event = logEvent("gretl.task.failed", LogLevel.ERROR, "kaputt", Optional.empty());
        assertEquals(AT + "Task failed [gretl.task.failed]\n  Message: kaputt",
                new TextFormatter(Locale.ENGLISH).format(event));
        for (var locale : List.of(Locale.GERMAN, Locale.FRENCH)) {
            assertEquals(AT + "Task fehlgeschlagen [gretl.task.failed]\n  Meldung: kaputt",
                    new TextFormatter(locale).format(event));
        }
        // formatProblem takes no event; the entries of the extra map become key: value lines after
        // the message.
        assertEquals(AT + "Cleanup failed [gretl.cleanup.failed]\n  Message: weg\n  path: /tmp/x",
                new TextFormatter(Locale.ENGLISH).formatProblem(NOW, "gretl.cleanup.failed", null, "weg",
                        Map.of("path", "/tmp/x")));
    }

    @Test
    void errorListsFieldsAndNestedFailuresWhileRunFinishedStaysShort() {
        var diagnostic = new FailureInfo.Diagnostic("E1", Optional.of("t1"), Optional.of("name"), List.of("a", "b"),
                Optional.of("Feld pruefen"));
        // Marked truncated, which shows as the [gekuerzt] suffix; its type prints by simple name
        // in brackets.
        var cause = new FailureInfo("f", "java.io.IOException", "unten", List.of(), List.of(), true, List.of(), false,
                Optional.empty());
        // A null message makes the suppressed entry print the simple type name alone.
        var suppressed = new FailureInfo("f", "x.Y", null, List.of(), List.of(), false, List.of(), false,
                Optional.empty());
        var failure = new FailureInfo("f", "x.Z", "oben", List.of(cause), List.of(suppressed), false, List.of(), false,
                Optional.of(new SourceLocation("job.gretl", 12, 5)), Optional.of(diagnostic));
        var formatter = new TextFormatter();
        // Diagnostic lines come first, then message, source as file:line:column, phase, result,
        // duration, attributes, causes and suppressed exceptions.
        assertEquals(String.join("\n", AT + "Task fehlgeschlagen [gretl.task.failed]",
                "  Task: t1", "  Code: E1", "  Feld: name", "  Erlaubte Felder: a, b", "  Hinweis: Feld pruefen",
                "  Meldung: oben", "  Quelle: job.gretl:12:5", "  Phase: execution", "  Ergebnis: failed",
                "  Dauer: 7 ms", "  k: v", "  Weitere Ursache: unten (IOException) [gekuerzt]",
                "  Unterdrueckte Ausnahme: Y"),
                formatter.format(event("gretl.task.failed", failure)));
        // The finished run keeps only code, task, result, duration and attributes, with Code
        // placed before Task.
        assertEquals(String.join("\n", AT + "Run beendet [gretl.run.finished]",
                "  Code: E1", "  Task: t1", "  Ergebnis: failed", "  Dauer: 7 ms", "  k: v"),
                formatter.format(event("gretl.run.finished", failure)));
    }

    /**
     * Phase execution, result failed and 7 ms feed the Phase, Ergebnis and Dauer lines.
     */
    private static LogEvent event(String name, FailureInfo failure) {
        return new LogEvent(1, "cmd:1", "cmd", NOW, LogLevel.ERROR, name, "", Optional.of(RUN), Optional.of("job"),
                Optional.of("t1"), Optional.empty(), Optional.empty(), "execution", "failed", 7L, Map.of("k", "v"),
                Optional.of(failure), Optional.empty());
    }
}
