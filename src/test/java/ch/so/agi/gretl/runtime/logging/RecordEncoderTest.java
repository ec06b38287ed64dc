/*
 * Checks that records longer than the byte bound are shrunk rather than dropped. One test runs a
 * whole pipeline, which also counts the truncation. The other calls the encoder directly, where
 * the error detail is cut before any text and texts are cut only at whole characters.
 */
package ch.so.agi.gretl.runtime.logging;

import static ch.so.agi.gretl.runtime.logging.TestEvents.CONTEXT;
import static ch.so.agi.gretl.runtime.logging.TestEvents.keys;
import static ch.so.agi.gretl.runtime.logging.TestEvents.logEvent;
import static ch.so.agi.gretl.runtime.logging.TestEvents.runEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordEncoderTest {
    /**
     * Record bound in bytes shared by both tests; each oversized input below is several times
     * larger.
     */
    private static final int BOUND = 4_096;

    @TempDir
    Path dir;

    @Test
    void overlongRecordStaysWithinTheBoundAsValidJsonAndIsCounted() throws IOException {
        var out = new TestEvents();
        // The pipeline writes its console records into out.err, so the size check covers the whole
        // emitted line and not just the JSON body.
        var pipeline = out.pipeline(TestEvents.json(LogLevel.INFO, BOUND, 1_048_576), dir.resolve("events.jsonl"));
        pipeline.emit(runEvent("gretl.script.message", LogLevel.INFO, "x".repeat(10_000), Map.of(), Optional.empty()));
        assertTrue(out.err.size() <= BOUND);
        var record = out.records().get(0);
        assertTrue(record.get("record_truncated").asBoolean());
        // Identifiers survive truncation; only the message text of 10,000 one-byte characters has
        // to give way.
        assertEquals("cmd:1", record.get("event_id").asText());
        assertEquals(1, pipeline.state().recordTruncations());
    }

    @Test
    void cutsErrorDetailFirstThenTextsWithoutSplittingCharacters() {
        var encoder = new RecordEncoder(CONTEXT);
        var frames = Collections.nCopies(200, new FailureInfo.Frame("a.B", "run", "B.java", 1));
        var failure = new FailureInfo("f-1", "java.io.IOException", "kaputt", List.of(), List.of(), false, frames,
                false, Optional.empty());
        var detail = encoder.encode(logEvent("gretl.task.failed", LogLevel.ERROR, "kurz", Optional.of(failure)),
                BOUND, true);
        var record = TestEvents.json(new String(detail.bytes(), StandardCharsets.UTF_8)).get(0);
        assertTrue(detail.truncated());
        // Two hundred frames cannot fit, so the error object is reduced to its first three keys in
        // this order, while the short message stays whole.
        assertEquals(List.of("id", "type", "message"), keys(record.get("error")));
        assertEquals("kurz", record.get("message").asText());

        // A surrogate pair is two chars and four bytes in UTF-8, so a cut at an odd char offset
        // would leave half a character.
        var emoji = "\uD83D\uDE00";
        var texts = encoder.encode(logEvent("gretl.script.message", LogLevel.INFO, "a" + emoji.repeat(5_000),
                Optional.of(TestEvents.failure("f-2", emoji.repeat(5_000)))), BOUND, true);
        var line = new String(texts.bytes(), StandardCharsets.UTF_8);
        assertTrue(texts.bytes().length <= BOUND && line.endsWith("\n") && line.indexOf('\n') == line.length() - 1);
        var message = TestEvents.json(line).get(0).get("message").asText();
        // After the leading a, the kept text must consist of whole pairs only: a length of 1001
        // means exactly 500 pairs, and a split pair breaks the equality.
        assertTrue(message.length() < 5_000 && message.substring(1).equals(emoji.repeat((message.length() - 1) / 2)));
    }
}
