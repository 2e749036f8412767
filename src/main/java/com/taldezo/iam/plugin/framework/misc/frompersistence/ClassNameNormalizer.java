package com.taldezo.iam.plugin.framework.misc.frompersistence;

import java.util.regex.Pattern;

public final class ClassNameNormalizer {

    private static final Pattern CLASS_SEPARATOR_PATTERN = Pattern.compile("[.$]");

    private ClassNameNormalizer() {
        // This is a static utility and must never be instantiated.
        throw new IllegalStateException();
    }

    /**
     * Normalizes the name of an inner class so that its last part is separated by {@code $} from the enclosing
     * class, as returned by {@link Class#getName()}.
     *
     * @param className nullable class name
     * @return the normalized class name
     */
    public static String normalizeClassName(String className) {
        if (className == null) {
            return null;
        }

        // Both '.' and '$' split the name, so "a.b.Outer.Inner" and "a.b.Outer$Inner" give the
        // same parts.
        String[] parts = CLASS_SEPARATOR_PATTERN.split(className);

        // An upper-case second-to-last part marks the last part as nested. For example,
        // "a.b.Outer.Inner" becomes "a.b.Outer$Inner", while "a.b.util" is returned unchanged.
        if (isInnerClass(parts)) {
            int len = parts.length;
            // Every separator after the first upper-case part becomes '$'. All earlier parts are joined with '.'.
            StringBuilder sb = new StringBuilder(parts[0]);
            boolean nested = false;
            for (int i = 1; i < len; i++) {
                nested = nested || (!parts[i - 1].isEmpty() && startsWithUpperCaseLetter(parts[i - 1]));
                sb.append(nested ? '$' : '.').append(parts[i]);
            }
            return sb.toString();
        }
        return className;
    }

    private static boolean isInnerClass(String[] parts) {
        int len = parts.length;
        return len > 1 && startsWithUpperCaseLetter(parts[len - 2]);
    }

    private static boolean startsWithUpperCaseLetter(String name) {
        return Character.isUpperCase(name.charAt(0));
    }

}
