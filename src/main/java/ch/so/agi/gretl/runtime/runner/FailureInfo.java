package ch.so.agi.gretl.runtime.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A failure as a bounded tree. All nodes of one tree share the same id, so causes and suppressed
 * failures can be matched to the failure they belong to. The message may be null.
 */
public record FailureInfo(
        String id,
        String type,
        String message,
        List<FailureInfo> causes,
        List<FailureInfo> suppressed,
        boolean truncated,
        List<Frame> frames,
        boolean framesTruncated,
        Optional<SourceLocation> source,
        Optional<Diagnostic> diagnostic) {
    private static final int MAX_DEPTH = 16;
    private static final int MAX_SUPPRESSED = 8;
    private static final int MAX_FRAMES = 64;

    public FailureInfo {
        causes = List.copyOf(causes);
        suppressed = List.copyOf(suppressed);
        frames = List.copyOf(frames);
    }

    public FailureInfo(
            String id,
            String type,
            String message,
            List<FailureInfo> causes,
            List<FailureInfo> suppressed,
            boolean truncated,
            List<Frame> frames,
            boolean framesTruncated,
            Optional<SourceLocation> source) {
        this(id, type, message, causes, suppressed, truncated, frames, framesTruncated, source, Optional.empty());
    }

    /** The same bounds as LogbackBridge applies to Logback's throwable proxy. */
    public static FailureInfo from(Throwable throwable) {
        return from(throwable, UUID.randomUUID().toString(), 0);
    }

    private static FailureInfo from(Throwable throwable, String id, int depth) {
        var truncated = depth >= MAX_DEPTH;
        List<FailureInfo> causes = new ArrayList<>();
        List<FailureInfo> suppressed = new ArrayList<>();
        if (!truncated) {
            if (throwable.getCause() != null) {
                causes.add(from(throwable.getCause(), id, depth + 1));
            }
            var suppressedRaw = throwable.getSuppressed();
            for (var index = 0; index < Math.min(suppressedRaw.length, MAX_SUPPRESSED); index++) {
                suppressed.add(from(suppressedRaw[index], id, depth + 1));
            }
            truncated = suppressedRaw.length > MAX_SUPPRESSED;
        }
        var stack = throwable.getStackTrace();
        var frames = Arrays.stream(stack)
                .limit(MAX_FRAMES)
                .map(element -> new Frame(
                        element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber()))
                .toList();
        var source = frames.stream()
                .filter(frame -> !frame.fileName().isBlank() && frame.lineNumber() > 0)
                .findFirst()
                .map(frame -> new SourceLocation(frame.fileName(), frame.lineNumber(), 0));
        return new FailureInfo(
                id,
                throwable.getClass().getName(),
                throwable.getMessage(),
                causes,
                suppressed,
                truncated,
                frames,
                stack.length > MAX_FRAMES,
                source);
    }

    /** A stack frame; unknown names become "" so that encoders can call isBlank. */
    public record Frame(String className, String methodName, String fileName, int lineNumber) {
        public Frame {
            className = className == null ? "" : className;
            methodName = methodName == null ? "" : methodName;
            fileName = fileName == null ? "" : fileName;
        }
    }

    /** What the runner knows about a failure in a job's configuration, to help fix it. */
    public record Diagnostic(
            String code,
            Optional<String> taskId,
            Optional<String> field,
            List<String> available,
            Optional<String> hint) {}
}
