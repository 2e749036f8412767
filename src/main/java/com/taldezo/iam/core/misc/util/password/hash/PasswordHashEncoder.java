/*
 * Two-way byte transform; decode must exactly reverse encode.
 */
package com.taldezo.iam.core.misc.util.password.hash;

public interface PasswordHashEncoder {

	byte[] encode(byte[] rawHash);
	byte[] decode(byte[] encodedHash);
}
