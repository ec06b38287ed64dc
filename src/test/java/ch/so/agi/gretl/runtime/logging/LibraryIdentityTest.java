/*
 * Checks when the five MDC keys of an execution scope are taken as a library record's identity.
 * Capture succeeds only when run id and job name equal those of CONTEXT as exact strings and task
 * is not blank. Each refused entry changes one key of an otherwise accepted map.
 */
package ch.so.agi.gretl.runtime.logging;

import static ch.so.agi.gretl.runtime.logging.TestEvents.CONTEXT;
import static ch.so.agi.gretl.runtime.logging.TestEvents.RUN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LibraryIdentityTest {
    @Test
    void acceptsOnlyTheCanonicalIdentityOfThisRunAndJob() {
        Map<String, String> mdc = new HashMap<>(Map.of(
                MdcExecutionScope.RUN, RUN.toString(),
                MdcExecutionScope.JOB, "job",
                MdcExecutionScope.TASK, "t1",
                MdcExecutionScope.INVOCATION, "i1",
                MdcExecutionScope.OPERATION, "op1"));
        assertEquals(Optional.of("op1"), LibraryIdentity.capture(mdc, CONTEXT).flatMap(LibraryIdentity::operationId));
        // The run id differs only in letter case, and it is still refused.
        for (var refused : Map.of(
                MdcExecutionScope.RUN, RUN.toString().toUpperCase(Locale.ROOT),
                MdcExecutionScope.JOB, "anderer-job",
                MdcExecutionScope.TASK, " ").entrySet()) {
            var changed = new HashMap<>(mdc);
            changed.put(refused.getKey(), refused.getValue());
            assertTrue(LibraryIdentity.capture(changed, CONTEXT).isEmpty(), refused.toString());
        }
        // With the operation key removed, capture also comes back empty, so all five keys are
        // needed.
        mdc.remove(MdcExecutionScope.OPERATION);
        assertTrue(LibraryIdentity.capture(mdc, CONTEXT).isEmpty());
    }
}
