/*
 * Kerberos login settings: the service principal and whether usernames lose their realm suffix.
 */
package com.taldezo.iam.authentication.domain.model.kerberos;

public record KerberosAuthSettings(String servicePrincipal,
                                   boolean stripUsername) {}
