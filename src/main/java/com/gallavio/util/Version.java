package com.gallavio.util;

/**
 * A version number like "19.5.0", compared part by part as numbers ("19.10" is after "19.9").
 * Missing parts count as 0; the non digits of a part are ignored.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        String[] fields = StringUtil.split(version.trim(), ".");
        parts = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String digits = fields[i].replaceAll("[^0-9]", "");
            parts[i] = digits.length() > 0 ? Integer.parseInt(digits) : 0;
        }
    }

    public int compareTo(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            sb.append(i > 0 ? "." : "").append(parts[i]);
        }
        return sb.toString();
    }
}
