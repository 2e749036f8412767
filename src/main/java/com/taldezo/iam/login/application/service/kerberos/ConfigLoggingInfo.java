/*
 * Holds the keytab file and service principal that are appended to Kerberos log messages; Lombok
 * rejects null for either.
 */
package com.taldezo.iam.login.application.service.kerberos;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import lombok.NonNull;

@SuppressFBWarnings(justification = "generated code")
public record ConfigLoggingInfo(@NonNull String servicePrincipal, @NonNull File keytabFile) {}
