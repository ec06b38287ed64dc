package ch.so.agi.gretl.runtime.logging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the tree of EventJson as one line of UTF-8 JSON. A record over the size bound is
 * shortened until it fits; the keys that identify the event are never shortened.
 */
final class RecordEncoder {
    /** Thread-safe once configured; the maps it writes keep the key order EventJson gives them. */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> IDENTITY = List.of(
            "schema_version", "timestamp", "sequence", "event_id", "level", "event_name", "command_id", "locale",
            "run_id", "job_name", "task_id", "invocation_id", "operation_id");

    private final LogContext context;

    RecordEncoder(LogContext context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    Encoded encode(LogEvent event, int maxRecordBytes, boolean includeFailureDetail) {
        Map<String, Object> record = EventJson.encode(event, context, includeFailureDetail);
        byte[] line = line(record);
        if (line.length <= maxRecordBytes) {
            return new Encoded(line, false);
        }
        record.put("record_truncated", true);
        // Frames and nested failures make up most long records, so they go before any text does.
        Map<String, Object> error = null;
        if (record.get("error") instanceof Map<?, ?> full) {
            error = new LinkedHashMap<>();
            error.put("id", full.get("id"));
            error.put("type", full.get("type"));
            error.put("message", full.get("message"));
            record.put("error", error);
        }
        var attributes = (Map<String, String>) record.get("attributes");
        // Halving what the texts may keep reaches empty texts after a few rounds at most.
        for (var limit = maxRecordBytes; ; limit /= 2) {
            var keep = limit;
            record.computeIfPresent("message", (key, value) -> cut((String) value, keep));
            if (attributes != null) {
                attributes.replaceAll((key, value) -> cut(value, keep));
            }
            if (error != null) {
                error.computeIfPresent("message", (key, value) -> cut((String) value, keep));
            }
            line = line(record);
            if (line.length <= maxRecordBytes || limit == 0) {
                break;
            }
        }
        if (line.length > maxRecordBytes) {
            // Even empty texts leave too much, so only the identity of the event stays.
            record.keySet().retainAll(IDENTITY);
            record.put("record_truncated", true);
            line = line(record);
        }
        return new Encoded(line, true);
    }

    /** Cuts by UTF-16 units, but never between the two halves of a surrogate pair. */
    private static String cut(String value, int limit) {
        if (value.length() <= limit) {
            return value;
        }
        return value.substring(0, limit > 0 && Character.isHighSurrogate(value.charAt(limit - 1)) ? limit - 1 : limit);
    }

    private static byte[] line(Map<String, Object> record) {
        try {
            byte[] json = MAPPER.writeValueAsBytes(record);
            byte[] line = Arrays.copyOf(json, json.length + 1);
            line[json.length] = '\n';
            return line;
        } catch (JsonProcessingException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    record Encoded(byte[] bytes, boolean truncated) {}
}
