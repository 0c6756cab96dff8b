/*
 * Replaces addresses, long hex runs and long digit runs in a log message with fixed markers.
 */
package info.briletia.util;

import java.util.regex.Pattern;

/** Scrubs personal data (XMPP/SIP addresses, phone numbers, key material) from log messages. */
public final class LogCleaner {

    private static final Pattern ADDRESS = Pattern.compile("[\\w.+-]+@[\\w.-]+(/[\\w.-]*)?");
    private static final Pattern HEX = Pattern.compile("\\b[0-9a-fA-F]{16,}\\b");
    private static final Pattern NUMBER = Pattern.compile("\\+?\\d{7,}");

    private LogCleaner() {
    }

    public static String clean(String msg) {
        if (msg == null) {
            return null;
        }
        // Addresses go first so digits inside one go with the whole address; the markers hold no
        // digit or long hex run for later passes to match.
        String s = ADDRESS.matcher(msg).replaceAll("[address]");
        s = HEX.matcher(s).replaceAll("[hex]");
        return NUMBER.matcher(s).replaceAll("[number]");
    }
}
