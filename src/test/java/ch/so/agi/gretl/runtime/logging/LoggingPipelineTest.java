/*
 * Exercises LoggingPipeline through the TestEvents helper, which captures stderr and parses JSON
 * records. It covers the text and JSON layouts and the event file's creation, permissions and size
 * budget. It also covers a failing console, secret masking on every sink, script and library
 * messages, and how scopes set and restore the SLF4J MDC, including a close from the wrong thread.
 */
package ch.so.agi.gretl.runtime.logging;

import static ch.so.agi.gretl.runtime.logging.TestEvents.CONTEXT;
import static ch.so.agi.gretl.runtime.logging.TestEvents.JSON;
import static ch.so.agi.gretl.runtime.logging.TestEvents.NOW;
import static ch.so.agi.gretl.runtime.logging.TestEvents.RUN;
import static ch.so.agi.gretl.runtime.logging.TestEvents.failure;
import static ch.so.agi.gretl.runtime.logging.TestEvents.keys;
import static ch.so.agi.gretl.runtime.logging.TestEvents.runEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;

class LoggingPipelineTest {
    @TempDir
    Path dir;

    /**
     * JUnit creates a new test object for each method, so every test starts with empty captured
     * output.
     */
    private final TestEvents out = new TestEvents();

    @Test
    void textPutsInfoAndWarnOnOneLineAndErrorsAsFieldsWithFailureDetailOnce() throws IOException {
        // The defaults are TEXT at INFO, so the DEBUG event below never reaches stderr.
        var pipeline = out.pipeline(LoggingConfig.defaults(), null);
        var failure = Optional.of(failure("f-1", "Datei fehlt"));
        pipeline.emit(runEvent("gretl.debug", LogLevel.DEBUG, "leise", Map.of(), Optional.empty()));
        pipeline.emit(runEvent("gretl.script.message", LogLevel.INFO, "hallo", Map.of(), Optional.empty()));
        pipeline.emit(runEvent("gretl.task.failed", LogLevel.ERROR, "", Map.of(), failure));
        pipeline.emit(runEvent("gretl.task.failed", LogLevel.WARN, "nochmals", Map.of(), failure));
        // Each line shows a localized title looked up from the event name, then the name in
        // brackets. INFO and WARN fit one line, with attributes as key=value. An ERROR puts
        // message and attributes on indented field lines. The failure's message is printed only
        // with the first event carrying f-1.
        assertEquals(List.of(
                "2026-01-02T03:04:05.006Z INFO Skriptmeldung [gretl.script.message]: hallo correlation.id=corr-1",
                "2026-01-02T03:04:05.006Z ERROR Task fehlgeschlagen [gretl.task.failed]",
                "  Meldung: Datei fehlt",
                "  correlation.id: corr-1",
                "2026-01-02T03:04:05.006Z WARN Task fehlgeschlagen [gretl.task.failed]: nochmals correlation.id=corr-1"),
                out.text().lines().toList());
    }

    @Test
    void jsonWritesOneNumberedObjectPerLineWithErrorFirstAndRefAfter() throws IOException {
        var pipeline = out.pipeline(JSON, null);
        var failure = Optional.of(failure("f-1", "Datei fehlt"));
        // The event's own correlation.id "fremd" does not replace the run's corr-1 in the
        // correlation_id key.
        pipeline.emit(runEvent("gretl.task.failed", LogLevel.ERROR, "", Map.of("correlation.id", "fremd"), failure));
        pipeline.emit(runEvent("gretl.cleanup.failed", LogLevel.ERROR, "", Map.of(), failure));
        var records = out.records();
        assertEquals(List.of("schema_version", "timestamp", "sequence", "event_id", "level", "event_name", "message",
                "command_id", "locale", "correlation_id", "run_id", "job_name", "resource", "attributes", "error"),
                keys(records.get(0)));
        // Sequence counts from 1 per pipeline, and event_id joins the command prefix with it.
        assertEquals("cmd:2", records.get(1).get("event_id").asText());
        assertEquals(2, records.get(1).get("sequence").asInt());
        assertEquals("corr-1", records.get(0).get("correlation_id").asText());
        assertEquals("f-1", records.get(0).get("error").get("id").asText());
        // The second event carrying f-1 gets an error_ref to the id instead of a second full error
        // map.
        assertFalse(records.get(1).has("error"));
        assertEquals("f-1", records.get(1).get("error_ref").asText());
    }

    @Test
    void eventFileIsNewOwnerOnlyAndHoldsEveryEventAsJsonLine() throws IOException {
        // The logs directory does not exist yet, so the pipeline creates it along with the file.
        var path = dir.resolve("logs/events.jsonl");
        // The console runs at INFO, yet the file receives the DEBUG event too.
        var pipeline = out.pipeline(LoggingConfig.defaults(), path);
        pipeline.emit(runEvent("gretl.debug", LogLevel.DEBUG, "leise", Map.of(), Optional.empty()));
        pipeline.scriptMessage("hallo");
        pipeline.close();
        var records = TestEvents.json(Files.readString(path));
        assertEquals(List.of("gretl.debug", "gretl.script.message"),
                records.stream().map(record -> record.get("event_name").asText()).toList());
        // rw------- means read and write for the owner only. Files.getPosixFilePermissions needs a
        // POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)));
        assertEquals(Optional.of(path), pipeline.state().eventFile());
        // A second pipeline on an existing path fails rather than appending or overwriting.
        assertThrows(FileAlreadyExistsException.class, () -> out.pipeline(LoggingConfig.defaults(), path));
    }

    @Test
    void eventFileBudgetWritesOneMarkerThenTerminalEventsIntoTheReserveUntilLost() throws IOException {
        var path = dir.resolve("events.jsonl");
        var pipeline = out.pipeline(TestEvents.json(LogLevel.ERROR, 65_536, 1_048_576), path);
        var big = "x".repeat(60_000);
        // 60 kB records: the normal limit of 896 KiB is crossed at the 16th, the 128 KiB reserve holds two more.
        for (var index = 0; index < 18; index++) {
            pipeline.emit(runEvent("gretl.script.message", LogLevel.INFO, big, Map.of(), Optional.empty()));
        }
        assertTrue(pipeline.state().fileTruncated());
        assertFalse(pipeline.state().fileLost());
        for (var index = 0; index < 3; index++) {
            // Terminal events may use the reserve: two more bring the file to about 996 KiB plus
            // the marker. The third would pass 1 MiB, so it is lost and sets fileLost.
            pipeline.emit(runEvent("gretl.task.failed", LogLevel.ERROR, big, Map.of(), Optional.empty()));
        }
        pipeline.close();
        var names = TestEvents.json(Files.readString(path)).stream()
                .map(record -> record.get("event_name").asText()).toList();
        assertEquals(15, names.indexOf("gretl.logging.truncated"));
        assertEquals(List.of("gretl.logging.truncated", "gretl.task.failed", "gretl.task.failed"),
                names.subList(15, names.size()));
        assertTrue(Files.size(path) <= 1_048_576);
        assertTrue(pipeline.state().fileTruncated());
        assertTrue(pipeline.state().fileLost());
    }

    @Test
    void failingStderrDegradesOnceAndWarnsOnlyTheWorkingSinks() throws IOException {
        var path = dir.resolve("events.jsonl");
        // PrintStream catches this IOException and sets its error flag instead of throwing it to
        // the pipeline.
        var failing = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("Konsole weg");
            }
        });
        var pipeline = new LoggingPipeline(LoggingConfig.defaults(), CONTEXT, new Redactor(List.of()), failing, path,
                TestEvents.CLOCK);
        pipeline.scriptMessage("eins");
        pipeline.scriptMessage("zwei");
        pipeline.close();
        assertTrue(pipeline.state().degraded());
        var names = TestEvents.json(Files.readString(path)).stream()
                .map(record -> record.get("event_name").asText()).toList();
        // After the first failed console write, the file gets one gretl.logging.degraded record.
        // The second failed write adds none. The broken console is left out of the warning.
        assertEquals(List.of("gretl.script.message", "gretl.logging.degraded", "gretl.script.message"), names);
    }

    @Test
    void redactorMasksSecretsInMessagesAttributesAndWholeFailureTreeOnEverySink() throws IOException {
        var path = dir.resolve("events.jsonl");
        // One secret contains the other. The Redactor masks the longer one first, so no "-lang"
        // remnant is left showing.
        var pipeline = new LoggingPipeline(TestEvents.WIDE, CONTEXT, new Redactor(List.of("geheim", "geheim-lang")),
                new PrintStream(out.err, true), path, TestEvents.CLOCK);
        var top = new IllegalStateException("oben geheim-lang", new IOException("unten geheim"));
        top.addSuppressed(new RuntimeException("daneben geheim"));
        pipeline.emit(runEvent("gretl.task.failed", LogLevel.ERROR, "Meldung geheim", Map.of("passwort", "geheim"),
                Optional.of(FailureInfo.from(top))));
        pipeline.close();
        // Both sinks are checked: the message, the attribute value, and the messages of the cause
        // and the suppressed failure are masked, while the key passwort stays.
        for (var written : List.of(out.text(), Files.readString(path))) {
            assertFalse(written.contains("geheim"));
            assertFalse(written.contains("-lang"));
            assertTrue(written.contains("unten ***") && written.contains("daneben ***") && written.contains("\"passwort\":\"***\""));
        }
    }

    @Test
    void scriptMessagesComeAsScriptEventsWithRunAndJob() throws IOException {
        var pipeline = out.pipeline(JSON, null);
        pipeline.scriptMessage("hallo");
        // scriptEvent builds the same kind of event as scriptMessage, but with explicit run, job
        // and time.
        pipeline.emit(LoggingPipeline.scriptEvent("welt", RUN, "job", NOW));
        for (JsonNode record : out.records()) {
            assertEquals("gretl.script.message", record.get("event_name").asText());
            assertEquals("INFO", record.get("level").asText());
            assertEquals(RUN.toString(), record.get("run_id").asText());
            assertEquals("job", record.get("job_name").asText());
        }
        assertEquals("welt", out.records().get(1).get("message").asText());
    }

    @Test
    void libraryMessageCarriesLoggerAndTheThrowablesFailureTree() throws IOException {
        var pipeline = out.pipeline(TestEvents.WIDE, null);
        var top = new IllegalStateException("oben", new IOException("unten"));
        top.addSuppressed(new RuntimeException("daneben"));
        // The throwable becomes a failure tree under one id, shared by its cause.
        pipeline.libraryMessage(LogLevel.WARN, "org.example.Lib", "Bibliothek meldet", top);
        var record = out.records().get(0);
        assertEquals("gretl.library.log", record.get("event_name").asText());
        assertEquals("org.example.Lib", record.get("attributes").get("logger").asText());
        var error = record.get("error");
        assertEquals("java.lang.IllegalStateException", error.get("type").asText());
        assertEquals("unten", error.get("causes").get(0).get("message").asText());
        assertEquals("daneben", error.get("suppressed").get(0).get("message").asText());
        assertEquals(error.get("id"), error.get("causes").get(0).get("id"));
        // The source is the first frame with a file name and a positive line, here the constructor
        // call in this test.
        assertEquals("LoggingPipelineTest.java", error.get("source").get("file").asText());
    }

    @Test
    void scopeSetsMdcWhileOpenAndRestoresEarlierValuesOnClose() throws IOException {
        var pipeline = out.pipeline(JSON, null);
        // A value set before the scope must come back when the scope closes, not just be removed.
        MDC.put(MdcExecutionScope.TASK, "aussen");
        try (var scope = pipeline.openScope(
                new ExecutionIdentity(RUN, "job", Optional.of("t1"), Optional.of("i1")), Optional.of("op1"))) {
            assertEquals(List.of(RUN.toString(), "job", "t1", "i1", "op1"),
                    MdcExecutionScope.KEYS.stream().map(MDC::get).toList());
        } finally {
            // RUN had no earlier value, so close removes it. The test removes its own TASK value
            // so this thread's MDC is empty again for later tests.
            assertEquals("aussen", MDC.get(MdcExecutionScope.TASK));
            assertNull(MDC.get(MdcExecutionScope.RUN));
            MDC.remove(MdcExecutionScope.TASK);
        }
        assertFalse(pipeline.state().degraded());
    }

    @Test
    void scopeClosedFromAnotherThreadStaysOpenAndDegradesOnce() throws Exception {
        var pipeline = out.pipeline(JSON, null);
        var scope = pipeline.openScope(new ExecutionIdentity(RUN, "job", Optional.of("t1"), Optional.empty()),
                Optional.empty());
        try {
            // Both closes from another thread are refused. This thread keeps t1 in its MDC, and
            // the two attempts produce only one gretl.logging.degraded record.
            for (var attempt = 0; attempt < 2; attempt++) {
                var other = new Thread(scope::close);
                other.start();
                other.join();
            }
            assertEquals("t1", MDC.get(MdcExecutionScope.TASK));
            assertTrue(pipeline.state().degraded());
            assertEquals(List.of("gretl.logging.degraded"),
                    out.records().stream().map(record -> record.get("event_name").asText()).toList());
        } finally {
            // The close from the owning thread then removes the scope's values.
            scope.close();
        }
        assertNull(MDC.get(MdcExecutionScope.TASK));
    }
}
