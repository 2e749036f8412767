package com.taldezo.iam.core.misc.authen;

/**
 * An {@link IakVerifier} is a component that can be used to verify a one-time code.
 *
 */
public interface IakVerifier {

    /**
     * The result of the verification of an IAK.
     */
    enum CheckResult {
        /** IAK was correct. */
        CORRECT(""),
        /** The user does not have a IAK. */
        NO_CODE_FOR_USER("nocodeforuser"),
        /** The given IAK was wrong, this can be retried. */
        INCORRECT_RETRY_POSSIBLE("incorrect-retry"),
        /** The given IAK was wrong and no retry is possible. */
        INCORRECT_NO_RETRY("incorrect-noretry"),
        /** The IAK of the user is no longer valid. */
        NO_LONGER_VALID("codeexpired");


        /**
         * Only a suffix; callers add their own prefix to build the full message key.
         */
        private final String resourceKeySuffix;

        /**
         * Each result has its own suffix, and renaming one changes which message text a result
         * maps to.
         */
        CheckResult(final String resKeySuffix) {
            resourceKeySuffix = resKeySuffix;
        }

        /**
         * Returns the resource key suffix for the result text.
         *
         * @return the resource key as a String.
         */
        public String getResourceKey() {
            // Returns the suffix, not a complete resource key, despite the method name.
            return resourceKeySuffix;
        }
    }

    /**
     * Does the user have a generated secret code available
     *
     * @param user
     *            User to check for an available secret code
     * @return true only if iak is available for the user
     * @throws IakException
     *             if such a IAK can't be read
     */
    boolean isIakAvailable(String user) throws IakException;

    /**
     * Checks the provided one-time code for the given user. The IAK is deleted after the check.
     *
     * @param user
     *            USER to be checked.
     * @param iak
     *            guessed secret code.
     * @return the result of the check.
     * @throws IakException
     *             if such a IAK can't be verified.
     */
    CheckResult checkIak(String user, String iak) throws IakException;

    /**
     * Checks the provided one-time code for the given user. The IAK remains untouched, allowing a repeated checking.
     *
     * @param user
     *            USER to be checked.
     * @param iak
     *            guessed secret code.
     * @return the result of the check.
     * @throws IakException
     *             if such a IAK can't be verified.
     */
    CheckResult checkIakNonDestructive(String user, String iak) throws IakException;

    /**
     * Delete the stored secret code for a user.
     *
     * @param user
     *            User to delete secrets code for
     * @throws IakException
     *             if such a IAK can't be deleted.
     */
    void deleteIak(String user) throws IakException;
}
