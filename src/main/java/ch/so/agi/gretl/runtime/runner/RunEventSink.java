package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;

import java.util.Optional;

/** Receives the events of a run and scopes the execution context of the code that runs. */
public interface RunEventSink {
    void emit(RunEvent event);

    Scope openScope(ExecutionIdentity identity, Optional<String> operationId);

    /** Closing a scope never throws, so it fits try-with-resources without a catch. */
    interface Scope extends AutoCloseable {
        Scope NO_OP = () -> {};

        @Override
        void close();
    }
}
