package com.taldezo.iam.factor.domain.model.fido;

/**
 * Passwordless capabilities of a registered or to be registered FIDO credential.
 *
 * <p>This indicates whether a FIDO credential can or may be used for passwordless authentication.</p>
 *
 * <p>The values are described more in detail within the Javadoc of the enum values.</p>
 */
public enum FidoPasswordlessCapability {

    /** The FIDO credential can possibly be used for passwordless authentication. */
    POSSIBLE,

    /** It is unknown whether the FIDO credential can be used for passwordless authentication. */
    UNKNOWN,
    ;


    /**
     * Determines the passwordless capabilities from whether the registration of a resident key was requested.
     */
    public static FidoPasswordlessCapability fromBoolean(boolean residentKeyRequested) {
        // False does not mean passwordless use is impossible, only that nothing is known; no
        // constant states that it is unsupported.
        return residentKeyRequested ? POSSIBLE : UNKNOWN;
    }
}
