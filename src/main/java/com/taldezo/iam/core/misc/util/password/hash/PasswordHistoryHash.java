/*
 * Adds a password history on top of any PasswordHash by packing the current hash and earlier
 * hashes into one byte array behind a fixed marker, optionally base64-encoded. Every public method
 * parses the stored value through the inner PwdWithHistory class, which accepts both its own
 * format and plain hashes without the marker; a plain hash counts as a current hash with an empty
 * history. Each comparison is delegated to the configured passwordHash. Writes push the old
 * current hash onto the history, trim it to maxHistoryLength and re-encode. Passwords are
 * uppercased on write when caseInsensitiveStorage is set and retried in uppercase on read when
 * alsoTryUpperCase is set.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.core.misc.util.ticket.codec.ByteUtils;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.google.common.primitives.Ints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

@Plugin(
		description = "This plugin adds password history functionality to any password hash plugin.<br/>" +
				"<p>It encodes password history information in a list of password hashes.<br/>" +
				"The plugin can be configured to base64-encode the resulting hash value.</p>" +
				"<p>Note that this plugin does also implement the extension point PasswordHash, i.e. it can be used " +
				"to verify passwords. Further, the plugin can operate on both plain hash values without history and on " +
				"hash values produced by itself containing history information. Thus, the plugin can be used when " +
				"introducing the password history on existing data (without password history) without having to " +
				"migrate the data.<br/>The code verifying passwords must not know of the new concept \"password " +
				"history\". The changing a password (or setting one), however, must use the corresponding methods of " +
				"extension point \"PasswordHashWithHistory\".</p>",
		displayName = PasswordHistoryHash.PASSWORD_HISTORY_HASH_DISPLAY_NAME
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PasswordHistoryHash implements PasswordHashWithHistory, PasswordHash {

	public static final String PASSWORD_HISTORY_HASH_DISPLAY_NAME = "History Password Hash";

	/**
	 * Fixed 12-byte marker at the start of every value written by getEncoded; the parser uses it
	 * to tell history values from plain hashes.
	 */
	private static final byte[] BINARY_HEADER = new byte[] {
			0x31, (byte)0xE7, 0x6E, (byte)0xB1, (byte)0xA3, (byte)0xF0, 0x74, 0x78, (byte)0xAC, (byte)0xB6, (byte)0x8A, (byte)0xF2 };

	/**
	 * 12 is a multiple of 3, so the base64 form of the marker is 16 characters with no padding. It
	 * is also the literal prefix of the base64 form of any array that starts with the marker,
	 * which lets isPwdHistoryHash recognise an encoded value without decoding it.
	 */
	private static final byte[] BINARY_HEADER_ENCODED =
			Base64.encodeBase64(BINARY_HEADER);

	@PluginProperty(
			description = "The plugin hash function used for password verification and hashing.\n" +
					"<p>Since the hash value of the configured password hash plugin is considered binary data in any case\n" +
					"and base64-encoding is added later (optional, see other configuration property), it does not make\n" +
					"much sense to use a password hash function that returns a base64-encoded hash value. It will work but it will\n" +
					"make the resulting hash value longer.</p>",
			optional = false
	) //
	private PasswordHash passwordHash;

	/**
	 * The annotation default is not a field initialiser: an instance made by the Lombok builder or
	 * the no-args constructor starts with false here and 0 for maxHistoryLength.
	 */
	@BooleanProperty(
			description = "If this property is set to TRUE, the resulting password hash value is base64-encoded " +
					"and can be treated as string. This is the default.",
			optional = true,
			defaultValue = "true"
	) //
	private boolean encodeBase64;

	public static final String MAX_HISTORY_LENGTH_DISPLAY_NAME = "Max History Length";
	/**
	 * Counts earlier hashes kept besides the current one; with 0, setPassword drops the old
	 * current hash entirely.
	 */
	@IntegerProperty(
			displayName = MAX_HISTORY_LENGTH_DISPLAY_NAME,
			description =
					"<p>Defines the maximum number of passwords stored in the history for a single user.</p>\n" +
					"<p>A value of 5, for example, means that the five most recently set passwords are stored, excluding the " +
					"currently hashed password.</p>\n" +
					"<p>Note that the maximum size of the password history is also limited by the capacity of the " +
					"\"pwd_hash\" column in the table \"medusa_user\".\n" +
					"To ensure that users do not run into errors when trying to change their password, you should set " +
					"the history length low enough to avoid\n" +
					"exceeding the character limit of the \"pwd_hash\" database column. By default, this is a limit of " +
					"4000 characters.</p>\n" +
					"<p>Some password hash algorithms (for example, encrypted hashes) produce much longer entries " +
					"for the password history than others.</p>",
			defaultValue = 5,
			optional = true,
			exampleValues = {2, 5, 10},
			minValue = 0
	) //
	private int maxHistoryLength;

	@BooleanProperty(
			description = "If this property is set to TRUE, the password is matched case insensitively. " +
					"Notice though that if this property is enabled after some passwords were already hashed, " +
					"the following property \"Also Try Upper Case\" has to be enabled as well. " +
					"Notice that this only affects newly stored passwords (for example after a password change).<br/>" +
					"This feature is implemented by simply converting the passwords to uppercase before hashing them.",
			optional = true,
			defaultValue = "false"
	) //
	private boolean caseInsensitiveStorage;
	/**
	 * Used as the property name in validateConfiguration and its error, so it has to follow any
	 * rename of the field.
	 */
	private static final String CASE_INSENSITIVE_STORAGE_FIELD = "caseInsensitiveStorage";

	@BooleanProperty(
			description = "This property is only relevant when matching passwords case-insensitively or if they were " +
					"stored so previously.<br/>" +
					"If enabled, user-supplied passwords will not only be checked exactly as entered but also in uppercase " +
					"to allow case-insensitive matching.<br/>" +
					"Leave this setting enabled when disabling case insensitive storage later on to still recognize the " +
					"previously stored passwords.",
			optional = true,
			defaultValue = "false"
	) //
	private boolean alsoTryUpperCase;
	private static final String ALSO_TRY_UPPER_CASE_FIELD = "alsoTryUpperCase";

	/**
	 * Ensures that case insensitive storage is only enabled together with trying passwords in uppercase.
	 * Reads the effective property values from the plugin configuration.
	 */
	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment valEenv) throws ConfigurationException {
		// Values are read from the configuration because the validator is static and has no
		// instance fields. Example: storage true and try-upper false is rejected; storage false
		// passes whatever try-upper says.
		boolean insensitiveStorage = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
				CASE_INSENSITIVE_STORAGE_FIELD, env, context);
		if (insensitiveStorage) {
			boolean alsoTryUpperCase = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
					ALSO_TRY_UPPER_CASE_FIELD, env, context);

			// Hashes stored from uppercased passwords only match when the check also retries in
			// uppercase; checkPasswordHash tries the exact input first, so mixed-case input would
			// otherwise never match.
			if (!alsoTryUpperCase) {
				throw new PropertyConfigurationException(config, env, context, "If case insensitive storage is " +
						"enabled, passwords must also be tried in uppercase or login will not be possible.",
						CASE_INSENSITIVE_STORAGE_FIELD, ALSO_TRY_UPPER_CASE_FIELD);
			}
		}
	}

	@Override
	public int getMaxPasswordHistoryLength() {
		return maxHistoryLength;
	}

	@Override
	public boolean isPasswordInHistory(String newPassword, byte[] passwordHashBytes)  {
		Objects.requireNonNull(newPassword, "password must not be null");

		// A null stored value gives an empty history and so false. Only history entries are
		// searched, not the current hash, so reusing the current password is not reported here.
		PwdWithHistory pwh = new PwdWithHistory(passwordHashBytes);
		if (pwh.isPasswordInHistory(newPassword)) {
			return true;
		} else if (alsoTryUpperCase) {
			return pwh.isPasswordInHistory(toUpper(newPassword));
		} else {
			return false;
		}
	}

	@Override
	public boolean checkPasswordHash(String password, byte[] passwordHashBytes) {
		Objects.requireNonNull(password, "password must not be null");
		Objects.requireNonNull(passwordHashBytes, "passwordHash must not be null");

		// Parsing throws IllegalArgumentException when the marker is present but the length field
		// is implausible.
		PwdWithHistory pwh = new PwdWithHistory(passwordHashBytes);

		// The exact input is tried first so that case-sensitively stored hashes still match; a
		// plain hash without marker reaches the inner hash unchanged.
		if (passwordHash.checkPasswordHash(password, pwh.getCurrentPasswordHash())) {
			return true;
		}  else if (alsoTryUpperCase) {
			return passwordHash.checkPasswordHash(toUpper(password), pwh.getCurrentPasswordHash());
		} else {
			return false;
		}
	}

	@Override
	public byte[] createPasswordHashWithHistoryUpdate(byte[] oldPasswordHash, String newPassword) {
		Objects.requireNonNull(newPassword, "password must not be null");
		// A null old value starts with no current hash, so nothing is moved into the history.
		PwdWithHistory pwh = new PwdWithHistory(oldPasswordHash);
		if (caseInsensitiveStorage) {
			pwh.setPassword(toUpper(newPassword));
		} else {
			pwh.setPassword(newPassword);
		}
		// The result always carries the marker, even when the old value was a plain hash, so a
		// plain value takes the history format on its first change.
		return pwh.getEncoded();
	}

	@Override
	public byte[] getPasswordHash(String password) {
		Objects.requireNonNull(password, "password must not be null");
		// Returns only the inner hash, without marker, history or base64; PwdWithHistory later
		// reads such a value as a plain current hash with an empty history.
		if (caseInsensitiveStorage) {
			return passwordHash.getPasswordHash(toUpper(password));
		} else {
			return passwordHash.getPasswordHash(password);
		}
	}

	/**
	 * A fixed locale makes the uppercase form independent of the JVM default; under a Turkish
	 * default, "i" would become a dotted capital and stored and checked forms could differ.
	 */
	private static String toUpper(String str) {
		// use natural german locale for the purpose of passwords
		return StringUtils.upperCase(str, Locale.GERMAN);
	}

	/**
	 * Non-static inner class, so it reads the outer encodeBase64, maxHistoryLength and
	 * passwordHash; each public call builds a fresh instance from the stored bytes.
	 */
	private class PwdWithHistory {
		private byte[] currentPwdHash;
		private final List<byte[]> history;

		public PwdWithHistory(byte[] hashValueWithOrWithoutHistory) {
			if (hashValueWithOrWithoutHistory == null) {
				currentPwdHash = null;
				history = new LinkedList<>();
			} else {

				byte[] input;
				// Decodes only when the encoded marker is present, so a plain hash is used as it
				// is even with base64 enabled. With base64 disabled, an encoded history value is
				// not decoded and falls to the plain-hash branch.
				if(encodeBase64) {
					if(isPwdHistoryHash(hashValueWithOrWithoutHistory)) {
						input = Base64.decodeBase64(hashValueWithOrWithoutHistory);
					}
					else {
						input = hashValueWithOrWithoutHistory;
					}
				}
				else {
					input = hashValueWithOrWithoutHistory;
				}

				// After the marker come a 4-byte length and the current hash, then repeated
				// length-and-hash pairs with the newest first, as getEncoded writes them.
				if (ByteUtils.startsWith(input, BINARY_HEADER)) {
					int hashLength = ByteUtils.bytesToInt(input, BINARY_HEADER.length);
					// Example: a 32-byte current hash needs at least 12 + 4 + 32 = 48 bytes. A
					// negative length, or one reaching past the end, throws instead of copying.
					if (hashLength >= 0 && (hashLength + 4 + BINARY_HEADER.length) <= input.length) {
						int hashStartIndex = BINARY_HEADER.length + 4;
						currentPwdHash = new byte[hashLength];
						System.arraycopy(input, hashStartIndex, currentPwdHash, 0, hashLength);

						history = new LinkedList<>();
						// Runs while more than four bytes remain after the index; each pass reads
						// one length field and then that many bytes.
						for (int currentHistoryIndex = hashStartIndex + hashLength; (currentHistoryIndex + 4) < input.length;) {
							int hashLen = ByteUtils.bytesToInt(input, currentHistoryIndex);
							// A truncated trailing entry ends parsing and keeps the entries read
							// so far; the current hash is already set, so the value still
							// verifies.
							if ((currentHistoryIndex + 4 + hashLen) > input.length) {
								return;
							}
							byte[] hashValue = new byte[hashLen];
							System.arraycopy(input, currentHistoryIndex + 4, hashValue, 0, hashLen);
							history.add(hashValue);
							currentHistoryIndex += (hashLen + 4);
						}
					} else {
						throw new IllegalArgumentException("Hash value with history is corrupt. Decoded hash value " +
								"length is not plausible: " + hashLength);
					}
				} else {
					// Without the marker, the whole value, copied from the caller's array, becomes
					// the current hash with an empty history.
					currentPwdHash = Arrays.copyOf(hashValueWithOrWithoutHistory,
							hashValueWithOrWithoutHistory.length);
					history = new LinkedList<>();
				}
			}
		}

		private boolean isPwdHistoryHash(byte[] hashValueWithOrWithoutHistory) {

			// Arrays.copyOf pads with zero bytes when the input is shorter than 16, so short
			// values compare unequal instead of throwing.
			byte[] headerBytes = Arrays.copyOf(hashValueWithOrWithoutHistory,
					BINARY_HEADER_ENCODED.length);

			return Arrays.equals(headerBytes, BINARY_HEADER_ENCODED);
		}

		public void setPassword(String password) {
			if (currentPwdHash != null) {
				// The old current hash goes to the front, newest first. Example with max 2:
				// history [h1,h2] and current c become [c,h1,h2], which is trimmed to [c,h1].
				history.add(0, currentPwdHash);
				while (history.size() > maxHistoryLength) {
					history.removeLast();
				}
			}
			// The argument is hashed as given; the caller uppercases it beforehand when
			// caseInsensitiveStorage is on.
			currentPwdHash = passwordHash.getPasswordHash(password);
		}

		public byte[] getEncoded() {
			// Only reachable when built from null without a call to setPassword;
			// createPasswordHashWithHistoryUpdate always calls setPassword first.
			if (currentPwdHash == null) {
				throw new IllegalStateException("Incorrect usage of the API. Programming error: current pwd hash is null");
			}
			try {
				byte[] bytes;
				try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024)) {
					bos.write(BINARY_HEADER);
					// Ints.toByteArray writes four big-endian bytes; the constructor's length
					// reads have to agree with this layout.
					bos.write(Ints.toByteArray(currentPwdHash.length));
					bos.write(currentPwdHash);

					for (byte[] hashValue : history) {
						bos.write(Ints.toByteArray(hashValue.length));
						bos.write(hashValue);
					}
					bytes = bos.toByteArray();
					// The whole array, marker included, is encoded, which produces the prefix that
					// isPwdHistoryHash compares against.
					if (encodeBase64) {
						bytes = Base64.encodeBase64(bytes);
					}
				}
				return bytes;
			} catch (IOException e) {
				// The stream writes to memory; the catch is needed because
				// OutputStream.write(byte[]) and close declare IOException.
				throw new IllegalStateException("Incorrect usage of the API. Programming error: " + e.getMessage(), e);
			}
		}

		public byte[] getCurrentPasswordHash() {
			return currentPwdHash;
		}

		/**
		 * Each entry is tested through the inner hash's check rather than by comparing bytes,
		 * stopping at the first match.
		 */
		public boolean isPasswordInHistory(String newPassword) {
			Objects.requireNonNull(newPassword, "password must not be null");
			for (byte[] hashValue : history) {
				if (passwordHash.checkPasswordHash(newPassword, hashValue)) {
					return true;
				}
			}
			return false;
		}
	}
}
