/*
 * Extends the password hash contract with a history of earlier hashes packed into the same stored
 * value. To set a password, callers pass the previous stored value, or null for a first password,
 * to createPasswordHashWithHistoryUpdate. The result works both with checkPasswordHash for login
 * and with isPasswordInHistory for rejecting reuse. A change flow can test the new password with
 * isPasswordInHistory on the old value before creating the update from that same old value.
 * getMaxPasswordHistoryLength bounds how many earlier hashes are kept besides the current one.
 */
package com.taldezo.iam.core.misc.util.password.hash;

public interface PasswordHashWithHistory extends PasswordHash {

	/**
	 * @return the maximum number of old password hashes (which have been set earlier) encoded in the hash value.
	 */
	public int getMaxPasswordHistoryLength();

	/**
	 * Checks if the specified {@code password} corresponds to the specified {@code passwordHash}.
	 * The hash may contain historic values. Then the current value must be extracted first.
	 *
	 * @param password
	 *            The password given by the user, must not be <code>null</code>
	 * @param passwordHash
	 *            The encoded hash value (incl. history), as returned by
	 *            {@link #createPasswordHashWithHistoryUpdate(byte[], String)}. Must
	 *            not be <code>null</code>.
	 * @return {@code true} if the password matches the current hash value, otherwise {@code false}.
	 */
	@Override
	public boolean checkPasswordHash(String password, byte[] passwordHash);

	/**
	 * Verifies that the provided {@code newPassword} is not part of an old password hash value.
	 *
	 * @param newPassword
	 *            password to check against old hash values.
	 * @param passwordHash
	 *            encoded hash value, including hash information
	 * @return {@code true} if the {@code newPassword} is also part of the provided old hash info. Otherwise
	 *         {@code false}.
	 */
	public boolean isPasswordInHistory(String newPassword, byte[] passwordHash);

	/**
	 * Returns a password hash incl. history information going back up to {@link #getMaxPasswordHistoryLength()}
	 * previous passwords but not exceeding {@link #getMaxPasswordHistoryLength()}.
	 * <p>
	 * Note that the maximum length is not only restricted by {@link #getMaxPasswordHistoryLength()} but also by the
	 * capacity of the column storing the hash value.
	 * Some password hash algorithms (for example encrypted hashes) produce much longer entries for the password
	 * history than others.
	 * </p>
	 *
	 * @param oldPasswordHash
	 *            the old hash value to be used for extracting the previous password history, including the current
	 *            password hash. Can be {@code null}.
	 * @param newPassword
	 *            the new password, must not be {@code null}.
	 * @return the encoded password hash value incl. history information
	 */
	public byte[] createPasswordHashWithHistoryUpdate(byte[] oldPasswordHash, String newPassword);
}
