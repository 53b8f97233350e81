/*
 * A product or plug-in version such as "9", "9.2" or "9.4.1", compared number by number, so 9.4
 * is lower than 10. Missing parts count as 0; anything after the numbers (e.g. "-SNAPSHOT") is
 * kept in the text but not compared.
 */
package org.obredor.atlaskerb.utils;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable<Version> {

    private static final Pattern NUMBERS = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    private final int major;
    private final int minor;
    private final int patch;
    private final String text;

    private Version(int major, int minor, int patch, String text) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.text = text;
    }

    /** Throws IllegalArgumentException when the text does not start with a number. */
    public static Version of(String version) {
        String text = version == null ? "" : version.trim();
        Matcher m = NUMBERS.matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        return new Version(part(m.group(1)), part(m.group(2)), part(m.group(3)), text);
    }

    public static Version of(int major, int minor, int patch) {
        return new Version(major, minor, patch, major + "." + minor + "." + patch);
    }

    private static int part(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    public boolean isLowerThan(Version other) {
        return compareTo(other) < 0;
    }

    /** The whole text the version was made from. */
    public String stringValue() {
        return text;
    }

    /** The numbers alone, "major.minor.patch". */
    public String getVersionNumber() {
        return major + "." + minor + "." + patch;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public int compareTo(Version other) {
        int c = Integer.compare(major, other.major);
        if (c == 0) {
            c = Integer.compare(minor, other.minor);
        }
        return c != 0 ? c : Integer.compare(patch, other.patch);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        return text;
    }
}
