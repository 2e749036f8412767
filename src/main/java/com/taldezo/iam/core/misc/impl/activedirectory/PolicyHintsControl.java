package com.taldezo.iam.core.misc.impl.activedirectory;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.sdk.Control;

/**
 * A basic control provided by AD which sends policy hints to the server
 * to indicate password change requests are of a certain type.
 */
public class PolicyHintsControl extends Control {
    /**
     * The LDAP server policy hints control OID.
     */
    public static final String LDAP_SERVER_POLICY_HINTS_OID =
            "1.2.840.113556.1.4.2239";

    /**
     * This is kept only for toString; the encoded control value already carries the flag.
     */
    private final boolean enablePolicyHints;

    /**
     * Creates a new AD policy hints control with the given OID. It is
     * always marked as non-critical
     *
     * @param oid the OID to use for the control
     * @param enablePolicyHints whether to send LDAP policy hints to AD
     */
    protected PolicyHintsControl(String oid, boolean enablePolicyHints) {
        // The value is a BER SEQUENCE holding one INTEGER, 1 or 0. The control is non-critical, so
        // a server that does not recognize it can ignore it instead of failing the operation.
        super(oid, false, new ASN1OctetString(new ASN1Sequence(
                new ASN1Element[]{new ASN1Integer(enablePolicyHints ? 1 : 0)}).encode()));
        this.enablePolicyHints = enablePolicyHints;
    }

    /**
     * Creates a new instance of this control which will send LDAP
     * policy hints to AD.
     */
    public PolicyHintsControl() {
        this(true);
    }

    /**
     * Creates a new instance of this control with the given behavior.
     *
     * @param enablePolicyHints whether to send LDAP policy hints to AD
     */
    public PolicyHintsControl(boolean enablePolicyHints) {
        // Instances built through the public constructors always use the current OID.
        this(LDAP_SERVER_POLICY_HINTS_OID, enablePolicyHints);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getControlName() {
        return "LDAP Server Policy Hints Control";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toString(StringBuilder buffer) {
        // For example, the output is LDAPServerPolicyHints(isCritical=false,enabled=true).
        buffer.append("LDAPServerPolicyHints(isCritical=");
        buffer.append(isCritical());
        buffer.append(",enabled=");
        buffer.append(enablePolicyHints);
        buffer.append(')');
    }
}
