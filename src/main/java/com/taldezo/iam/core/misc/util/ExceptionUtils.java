package com.taldezo.iam.core.misc.util;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper class with some methods that are not available in org.apache.commons.lang.ExceptionUtils.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    };

    /**
     * Get a simple string representation of the given throwable and all its causes.
     * 
     * @param e
     *            the throwable
     * @return a simple string description of the throwable and all its causes
     */
    public static String getNestedThrowableString(Throwable e) {
        // Unlike getNestedCauses, a null argument is rejected here instead of giving an empty
        // string.
        if (e == null) {
            throw new IllegalArgumentException("exception null");
        }

        StringBuilder res = new StringBuilder();
        res.append(e.getClass().getSimpleName());
        if (e.getMessage() != null) {
            res.append(": ").append(e.getMessage());
        }
        Throwable tmp = e;
        // Appends every cause down to the root, e.g. "IllegalStateException: outer -> IOException:
        // inner". A null message leaves just the class name.
        while (tmp.getCause() != null) {
            tmp = tmp.getCause();
            res.append(" -> ");
            res.append(tmp.getClass().getSimpleName());
            if (tmp.getMessage() != null) {
                res.append(": ").append(tmp.getMessage());
            }
        }
        return res.toString();
    }

    /**
     * Some exceptions nest exceptions (e.g. LoginFailedException), and in many places we need to get all exception
     * messages recursively.
     * 
     * @param ex
     *            the exception
     * @return the message strings of the given exception and all its causes
     */
    public static String getNestedCauses(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        // A null ex yields an empty string. Causes whose message is null or blank are skipped
        // entirely.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (StringUtils.isNotBlank(message)) {
                // Messages are quoted and separated by " - ", e.g. "outer" - "inner".
                sb.append('"').append(message).append('"');
                if (t.getCause() != null) {
                    sb.append(" - ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Some exceptions store the consequence AND the cause in the exception (stacking exceptions). However, in many
     * places only the cause is relevant. Returns the message of the cause of e if it has one, the message of e
     * otherwise.
     * 
     * @param e
     *            the exception that caused the exception
     */
    public static String extractCause(Exception e) {
        // Goes only one level deep: this is the direct cause's message, which may be null, not the
        // root cause's.
        return Optional.ofNullable(e.getCause()).orElse(e).getMessage();
    }

    /**
     * Rethrows the given exception in case it is a {@link RuntimeException} that is of type {@code rethrowType}.
     *
     * @param e
     *            an exception
     * @param rethrowType
     *            a {@link RuntimeException} class
     */
    public static void rethrowIfInstanceOf(Exception e, Class<? extends RuntimeException> rethrowType) {
        // Checked exceptions are never rethrown. Otherwise the method returns normally and the
        // caller goes on handling e.
        if (e instanceof RuntimeException rte && rethrowType.isInstance(e)) {
            throw rte;
        }
    }

}
