// A caller's part in one run, for trying the library by hand; not part of the jar or the tests.
// Arguments: format (text or json), event file path (must not exist yet), one secret.

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.logging.LogContext;
import ch.so.agi.gretl.runtime.logging.LogbackBridge;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.logging.LoggingPipeline;
import ch.so.agi.gretl.runtime.logging.Redactor;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.RunEvent;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * Three positional arguments are read: args[0] for the format, args[1] for the event file and
 * args[2] for the secret.
 */
public final class LoggingExample {
    public static void main(String[] args) throws IOException {
        // The format name is upper-cased with Locale.ROOT, so "text" and "json" match TEXT and
        // JSON whatever the default locale. An unknown name makes valueOf throw
        // IllegalArgumentException. The null level keeps the default level, which
        // LoggingConfigTest expects to be INFO.
        var config = LoggingConfig.defaults()
                .withOverrides(LoggingConfig.Format.valueOf(args[0].toUpperCase(Locale.ROOT)), null);
        // A fresh random run id makes each start of the example its own run.
        var context = new LogContext("example-1", UUID.randomUUID(), "beispiel", "1.0.0", Optional.of("lokal"));
        var secret = args[2];
        var clock = Clock.systemUTC();
        // Try-with-resources closes the bridge before the pipeline. Library records logged up to
        // the bridge's close therefore still reach an open pipeline. The one secret given to the
        // Redactor is masked in every event below.
        try (var pipeline = new LoggingPipeline(
                        config, context, new Redactor(List.of(secret)), System.err, Path.of(args[1]), clock);
                var bridge = LogbackBridge.install(pipeline, config)) {
            // The identity reuses the context's run id and job name. LibraryIdentityTest shows
            // that library records are matched to a scope only when run and job equal the run's
            // own.
            var identity = new ExecutionIdentity(
                    context.runId(), context.jobName(), Optional.of("export"), Optional.of("export-1"));
            // While the scope is open, its identity sits in this thread's MDC. The SLF4J and
            // java.util.logging warnings below are then tagged with task export, invocation
            // export-1 and operation schreiben.
            try (var scope = pipeline.openScope(identity, Optional.of("schreiben"))) {
                LoggerFactory.getLogger("org.example.Library").warn("Verbindung langsam");
                java.util.logging.Logger.getLogger("org.example.Legacy").warning("Veraltete Option");
                // The secret goes into the pipeline in clear text and comes out of every sink as
                // ***.
                pipeline.scriptMessage("Verbinde mit Passwort " + secret);
                try {
                    throw new IllegalStateException(
                            "Export fehlgeschlagen", new IOException("Zugang mit " + secret + " abgelehnt"));
                } catch (IllegalStateException failure) {
                    // FailureInfo.from turns the exception and its IOException cause into one tree
                    // under a shared id, so the secret in the cause's message is masked too. The
                    // message is empty, so the text format prints only the headline, with the
                    // failure's message on its own field line.
                    pipeline.emit(new RunEvent("gretl.task.failed", "", clock.instant(), LogLevel.ERROR,
                            Optional.empty(), Optional.empty(), identity.taskId(), identity.invocationId(),
                            Optional.of("schreiben"), "execution", "failed", 12L, Map.of(),
                            Optional.of(FailureInfo.from(failure))));
                }
            }
            // Emitted after the scope has closed, with no task, invocation or operation. The
            // durations 12L and 40L are fixed milliseconds, not measured.
            pipeline.emit(new RunEvent("gretl.run.finished", "", clock.instant(), LogLevel.ERROR,
                    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                    "run", "failed", 40L, Map.of(), Optional.empty()));
            // This goes to stdout, apart from the log lines on stderr.
            System.out.println(pipeline.state());
        }
    }
}
