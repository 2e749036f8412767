/*
 * Declares no members; KerberosAuthStepConfig implements it as a marker type.
 */
package com.taldezo.iam.authentication.application.configuration.kerberos;

public interface KerberosAuthStepConfigBase {
}
