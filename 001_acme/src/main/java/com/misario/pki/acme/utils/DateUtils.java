/*
 * Converts between Date and RFC 3339 text and builds future deadlines.
 */
package com.misario.pki.acme.utils;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates in the RFC 3339 form ACME uses, e.g. 2025-01-31T10:00:00Z.
 */
public class DateUtils {

    public static String DateToIsoString(Date date) {
        // ISO_INSTANT always prints UTC with Z and adds fractional seconds only when non-zero;
        // null passes through.
        return date == null ? null : DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }

    public static Date IsoStringToDate(String iso) {
        // The offset is required: text without one throws DateTimeParseException.
        return Date.from(OffsetDateTime.parse(iso).toInstant());
    }

    public static Date NowPlusSeconds(int seconds) {
        // The 1000L keeps the multiply in long.
        return new Date(System.currentTimeMillis() + seconds * 1000L);
    }
}
