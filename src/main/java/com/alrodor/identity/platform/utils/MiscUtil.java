/*
 * Small static helpers: reading an asset as UTF-8 text, closing quietly, and converting dates
 * between the MRZ, OCR and yyyy-MM-dd forms. Each conversion builds a fresh strict formatter. The
 * two that return strings check the exact length first, so malformed input gives "" rather than a
 * shifted date.
 */
package com.alrodor.identity.platform.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MiscUtil {

    /** The asset's text, or null when it can't be read. */
    public static String readAssetsFile(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops at the end of the stream, when read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the asset stream is closed either way.
            safeClose(in);
        }
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** yyMMdd (MRZ) to yyyy-MM-dd; the century is the one that puts the date nearest to now. */
    public static String convertFromMrzDate(String mrzDate) {
        return convert(mrzDate, "yyMMdd", "yyyy-MM-dd");
    }

    /** dd-MM-yyyy (OCR result) to yyyy-MM-dd; "" when it isn't such a date. */
    public static String convertFromOcr(String ocrDate) {
        return convert(ocrDate, "dd-MM-yyyy", "yyyy-MM-dd");
    }

    /** yyyy-MM-dd to yyMMdd. */
    public static String convertToMrzDate(String date) throws ParseException {
        // Unlike the other conversions, this one has no length check and throws ParseException on
        // bad input instead of returning "".
        return format("yyMMdd").format(format("yyyy-MM-dd").parse(date));
    }

    public static boolean isValidDate(String value, String pattern) {
        // parse ignores trailing text and accepts single-digit fields, so this exact length check
        // is what rejects "1-2-2020" and "01-02-2020x" against dd-MM-yyyy.
        if (value == null || value.length() != pattern.length()) {
            return false;
        }
        try {
            format(pattern).parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String convert(String value, String from, String to) {
        if (!isValidDate(value, from)) {
            return "";
        }
        try {
            // Example: convertFromOcr("05-03-2021") gives "2021-03-05".
            return format(to).format(format(from).parse(value));
        } catch (ParseException e) {
            return "";
        }
    }

    private static SimpleDateFormat format(String pattern) {
        // A new instance for each call, because SimpleDateFormat is not thread-safe. Locale.US
        // fixes the digits, and strict parsing rejects dates such as 31-02-2021.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format;
    }
}
