/*
 * Contract mapping a requested length to a generated password string.
 */
package com.taldezo.iam.security.util.crypto.random;

public interface PasswordGenerator {
	String generatePassword(final int passwordLength);
}
