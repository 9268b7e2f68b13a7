package com.dorralin.mlops.common.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Timestamps of metrics and records: ISO-8601 text in UTC with milliseconds.
 */
public class DateUtil {
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    private DateUtil() {
    }

    public static String currentDate() {
        return FORMAT.format(Instant.now());
    }

    /**
     * Parses an ISO-8601 timestamp with an offset, as written by currentDate().
     */
    public static Date parseDate(String timestamp) {
        return Date.from(OffsetDateTime.parse(timestamp).toInstant());
    }
}
