/*
 * Lists the six content-encryption methods accepted for direct key use, one constant for each
 * matching Nimbus EncryptionMethod, with the dash in the Nimbus name replaced by an underscore.
 */
package com.taldezo.iam.common.domain.model.jwt.encryption;

import com.nimbusds.jose.EncryptionMethod;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;

/**
 * Similar as {@link com.nimbusds.jose.EncryptionMethod}, but only contains the algorithms that support direct key use.
 *
 * @see com.nimbusds.jose.EncryptionMethod
 */
@AllArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public enum DirectEncryptionMethod {
    A256GCM,
    A192GCM,
    A128GCM,
    A256CBC_HS512,
    A192CBC_HS384,
    A128CBC_HS256;

    // Compares the argument with each Nimbus constant in turn using equals. Any other method
    // raises an IllegalArgumentException naming it. A null argument matches nothing and then fails
    // with a NullPointerException while the message is being built.
    public static DirectEncryptionMethod of(EncryptionMethod encryptionMethod) {
        if (EncryptionMethod.A256GCM.equals(encryptionMethod)) {
            return A256GCM;
        } else if (EncryptionMethod.A192GCM.equals(encryptionMethod)) {
            return A192GCM;
        } else if (EncryptionMethod.A128GCM.equals(encryptionMethod)) {
            return A128GCM;
        } else if (EncryptionMethod.A256CBC_HS512.equals(encryptionMethod)) {
            return A256CBC_HS512;
        } else if (EncryptionMethod.A192CBC_HS384.equals(encryptionMethod)) {
            return A192CBC_HS384;
        } else if (EncryptionMethod.A128CBC_HS256.equals(encryptionMethod)) {
            return A128CBC_HS256;
        } else {
            throw new IllegalArgumentException("Unsupported encryption method " + encryptionMethod.getName());
        }
    }
}
