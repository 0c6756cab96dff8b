package com.brimeno.utils;

/** Matching of a list entry's first character against an index section. */
public final class StringMatcher {

    private StringMatcher() {
    }

    /** True when value starts with keyword, ignoring case. */
    public static boolean match(String value, String keyword) {
        return value.regionMatches(true, 0, keyword, 0, keyword.length());
    }
}
