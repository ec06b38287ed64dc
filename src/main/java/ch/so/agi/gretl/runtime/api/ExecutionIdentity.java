package ch.so.agi.gretl.runtime.api;

import java.util.Optional;
import java.util.UUID;

/** Identifies where in a run code executes: the run and job, and optionally a task and invocation. */
public record ExecutionIdentity(
        UUID runId, String jobName, Optional<String> taskId, Optional<String> invocationId) {}
