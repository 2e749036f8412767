/*
 * Describes why a string could not be read back as known users, pairing a fixed failure category
 * with free-text detail. The three factories build the reason from a plain string, from an
 * exception's message, or from both, and getMessage joins the category description and the reason
 * into one line.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.newdevice;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressWarnings("javadoc")
public record LoginFromNewDeviceParsingFailure(LoginFromNewDeviceParsingFailure.FailureType type, String reason) {

    public String getMessage() {
        return String.format("%s. Reason: %s", type.description(), reason);
    }

    public static LoginFromNewDeviceParsingFailure of(FailureType type, String reason) {
        return new LoginFromNewDeviceParsingFailure(type, reason);
    }

    public static LoginFromNewDeviceParsingFailure of(FailureType type, Throwable e) {
        // An exception with a null message leaves the reason null, and getMessage then prints it
        // as "null".
        return new LoginFromNewDeviceParsingFailure(type, e.getMessage());
    }

    public static LoginFromNewDeviceParsingFailure of(FailureType type, String reason, Throwable e) {
        // Example: reason "abc" with an exception becomes "abc. " followed by the exception's
        // toString(), which includes its class name.
        return new LoginFromNewDeviceParsingFailure(type, String.format("%s. %s", reason, e));
    }

    public enum FailureType {
        BAD_JWT("Bad JWT"),
        WRONG_TYPE_HEADER("Wrong \"typ\" header"),
        WRONG_ENCRYPTION_ALGORITHM("Wrong encryption algorithm"),
        DECRYPTION_ERROR("Decryption failed"),
        MAPPING_ERROR("Mapping JSON to object of desired type failed");

        private final String description;

        FailureType(String description) {
            this.description = description;
        }

        @SuppressFBWarnings(justification = "generated code")
        public String description() {
            return description;
        }

    }

}
