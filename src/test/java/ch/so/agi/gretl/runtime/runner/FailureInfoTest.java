/*
 * Feeds FailureInfo.from a throwable that exceeds every limit at once and checks each cut: cause
 * depth, suppressed count and stack frames.
 */
package ch.so.agi.gretl.runtime.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FailureInfoTest {
    @Test
    void fromBoundsDepthSuppressedAndFrames() {
        Throwable chain = new IllegalStateException("ende");
        // Twenty wrappers around one root exception make 21 levels, more than the 16 followed
        // below.
        for (var depth = 0; depth < 20; depth++) {
            chain = new RuntimeException("stufe " + depth, chain);
        }
        for (var index = 0; index < 9; index++) {
            chain.addSuppressed(new RuntimeException("daneben " + index));
        }
        // Seventy frames without file name or line number; 64 are kept and the null file name
        // becomes an empty string.
        chain.setStackTrace(java.util.Collections.nCopies(70, new StackTraceElement("a.B", "run", null, -1))
                .toArray(StackTraceElement[]::new));
        var root = FailureInfo.from(chain);
        assertTrue(root.truncated() && root.framesTruncated());
        assertEquals(8, root.suppressed().size());
        assertEquals(64, root.frames().size());
        assertEquals("", root.frames().get(0).fileName());
        var node = root;
        for (var depth = 0; depth < 16; depth++) {
            // Every level of the cause chain carries the root's id.
            assertEquals(root.id(), node.id());
            node = node.causes().get(0);
        }
        assertTrue(node.truncated() && node.causes().isEmpty());
        assertFalse(root.causes().get(0).truncated());
        assertTrue(root.causes().get(0).source().isPresent());
    }
}
