package com.taldezo.iam.core.misc.impl.activedirectory;

/**
 * Provides a policy hints control which uses the deprecated OID of AD.
 */
public class PolicyHintsDeprecatedControl extends PolicyHintsControl {

    /**
     * The deprecated LDAP server policy hints control OID.
     */
    public static final String LDAP_SERVER_POLICY_HINTS_DEPRECATED_OID =
            "1.2.840.113556.1.4.2066";

    /**
     * Creates a new instance of this control with policy hints enabled.
     */
    public PolicyHintsDeprecatedControl() {
        // This uses the same encoding as the parent; only the OID differs.
        this(true);
    }

    /**
     * Creates a new instance of this control.
     *
     * @param enablePolicyHints whether to send LDAP policy hints to AD
     */
    public PolicyHintsDeprecatedControl(final boolean enablePolicyHints) {
        // It is returned only when the server lacks the current OID. The inherited name and
        // toString make both controls look the same in logs.
        super(LDAP_SERVER_POLICY_HINTS_DEPRECATED_OID, enablePolicyHints);
    }
}
