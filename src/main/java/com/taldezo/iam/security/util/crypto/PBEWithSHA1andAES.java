/*
 * Encrypts and decrypts byte arrays under a password by pairing a key-derivation function with a
 * block cipher, and offers several preset configurations through static factories. Each factory
 * fills a private Builder with an encryption cipher and KDF, ordered decryption lists, optional
 * fallbacks for ciphertexts without prefixes, and flags that keep prefixes out of the output. Some
 * factories then wrap every cipher in OneBlockRandomnessPrepender. encrypt derives parameters,
 * encrypts, then sets or clears the prefixes. decrypt parses the input assuming two, then one,
 * then zero leading prefixes, picks a matching KDF and cipher, and moves to the next count when a
 * parsed prefix matches nothing.
 */
package com.taldezo.iam.security.util.crypto;

import com.taldezo.iam.security.util.crypto.CipherText.InvalidPrefixException;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Convenience class for encrypting and decrypting data with PBKDF2 and one of multiple Ciphers
 */
public final class PBEWithSHA1andAES {

	public static final int DEFAULT_MAX_KDF_ITERATIONS = 32000;

	/**
	 * Not final because prependOneRandomBlock replaces it with a wrapping cipher after
	 * construction.
	 */
	private Cipher encryptionCipher;

	/**
	 * Supplies both the cipher parameters and the KDF prefix that encrypt writes into the
	 * ciphertext.
	 */
	private final KeyDerivationFuntion encryptionKdf;

	/**
	 * Searched in order during decryption; the first cipher whose isSuitablePrefix accepts the
	 * parsed cipher prefix is used. Reassigned by prependOneRandomBlock, so not final.
	 */
	private List<Cipher> decryptionCiphers;
	private final List<KeyDerivationFuntion> decryptionKDFs;

	/**
	 * Used only when the parsed ciphertext carries no cipher prefix; when null, such ciphertexts
	 * end in a DecryptionException.
	 */
	private Cipher decryptionCipherNoPrefixFound;

	/**
	 * Derives parameters when no KDF prefix was parsed, called with a null prefix; when null, such
	 * ciphertexts are rejected.
	 */
	private final KeyDerivationFuntion decryptionKDFNoPrefixFound;
	/**
	 * When true the KDF prefix is never written, so decryptors must rely on
	 * decryptionKDFNoPrefixFound.
	 */
	private final boolean suppressKdfPrefix;
	/**
	 * When true the cipher prefix is cleared to null after encryption, so decryptors must rely on
	 * decryptionCipherNoPrefixFound.
	 */
	private final boolean suppressCipherPrefix;

	/**
	 * Not final because factories rename the instance through setModeName after build.
	 */
	private String modeName;

	/**
	 * Creates a cipher that encrypts and decrypts using AES in GCM Mode
	 * with key-derivation via PBKDF2 using secure values.
	 * See the {@link PasswordBasedKeyDerivationFunction2 KDF classes documentation}
	 * and the {@link CipherText documentation of the ciphertext section} for further details
	 *
	 * @param maxPBKDF2Iterations
	 * 			The maximum number of PBKDF2 iterations allowed.
	 * @return the cipher
	 */
	public static PBEWithSHA1andAES createSecureCipher(int maxPBKDF2Iterations) {
		// One GCM instance serves encryption and is the only decryption cipher. No no-prefix
		// fallbacks are set, so input whose prefixes cannot be matched ends with a
		// DecryptionException once parsing falls back to zero prefixes.
		Cipher encryptionCipher = GCMAESCipher.create();
		List<Cipher> decryptionCiphers = new ArrayList<>();
		decryptionCiphers.add(encryptionCipher);
		KeyDerivationFuntion encryptionKdf = PasswordBasedKeyDerivationFunction2.createWithSecureValues(maxPBKDF2Iterations);
		List<KeyDerivationFuntion> decryptionKDFs = new ArrayList<>();
		decryptionKDFs.add(encryptionKdf);

		return new Builder()
						.setEncryptionCipher(encryptionCipher)
						.setEncryptionKdf(encryptionKdf)
						.setDecryptionCiphers(decryptionCiphers)
						.setDecryptionKDFs(decryptionKDFs)
						.setModeName("Secure Cipher")
						.build();
	}

	/**
	 * Same as {@link #createSecureCipher(int)}, but with an additional random block prepended before
	 * encryption.
	 *
	 * @see #createSecureCipher(int)
	 * @param maxPBKDF2Iterations
	 * 			The maximum number of PBKDF2 iterations allowed.
	 * @return the Cipher
	 */
	public static PBEWithSHA1andAES createSecureCipherWithRandomBlock(int maxPBKDF2Iterations) {
		// Wraps the already built instance in place, then overwrites the mode name set by
		// createSecureCipher.
		return createSecureCipher(maxPBKDF2Iterations)
						.prependOneRandomBlock()
						.setModeName("Secure Cipher with random block");
	}

	/**
	 * Creates a cipher that encrypts and decrypts using AES in GCM mode.
	 * Exactly like {@link #createSecureCipher(int)} except that decryption will also try legacy CBC encryption.
	 *
	 * @return the Cipher
	 */
	public static PBEWithSHA1andAES createSecureCipherWithFlexibleDecryption(int maxPBKDF2Iterations) {
		// List order is GCM then CBC. CBC is also the fallback for input with no cipher prefix,
		// and the same KDF derives parameters when no KDF prefix is present.
		Cipher encryptionCipher = GCMAESCipher.create();
		List<Cipher> decryptionCiphers = new ArrayList<>();
		decryptionCiphers.add(encryptionCipher);

		Cipher legacyCBCCipher = CBCAESCipher.create();
		decryptionCiphers.add(legacyCBCCipher);

		KeyDerivationFuntion encryptionKdf = PasswordBasedKeyDerivationFunction2.createWithSecureValues(maxPBKDF2Iterations);
		List<KeyDerivationFuntion> decryptionKDFs = new ArrayList<>();
		decryptionKDFs.add(encryptionKdf);

		return new Builder()
						.setEncryptionCipher(encryptionCipher)
						.setDecryptionCiphers(decryptionCiphers)
						.setDecryptionCipherNoPrefixFound(legacyCBCCipher)
						.setEncryptionKdf(encryptionKdf)
						.setDecryptionKDFs(decryptionKDFs)
						.setDecryptionKDFNoPrefixFound(encryptionKdf)
						.setModeName("Secure Cipher with Legacy Decryption")
						.build();
	}

	/**
	 * Same as {@link #createSecureCipherWithFlexibleDecryption(int)} but with added random block.
	 *
	 * @see #createSecureCipherWithFlexibleDecryption(int)
	 *
	 * @return the Cipher
	 */
	public static PBEWithSHA1andAES createSecureCipherWithFlexibleDecryptionAndRandomBlock(int maxPBKDF2Iterations) {
		return createSecureCipherWithFlexibleDecryption(maxPBKDF2Iterations)
						.prependOneRandomBlock()
						.setModeName("Secure Cipher with Legacy Decryption and a random block");
	}

	/**
	 * Same as {@link #createAuthenticatedNonSecretStaticCipher(int)} but with an added random block.
	 *
	 * Can only authenticate arbitrary ciphertexts, not secrets.
	 *
	 * @see #createAuthenticatedNonSecretStaticCipher(int)
	 *
	 * @return the Cipher
	 */
	@VisibleForTesting
	static PBEWithSHA1andAES createAuthenticatedNonSecretCipher(int maxPBKDF2Iterations) {
		// Mutates the instance returned by the static variant, so both share the same wrapped
		// ciphers and KDF configuration.
		return createAuthenticatedNonSecretStaticCipher(maxPBKDF2Iterations)
						.prependOneRandomBlock()
						.setModeName("Authenticated, Non-secret Cipher");
	}

	/**
	 * Encrypts using AES in GCM mode with the fixed default KDF values and without a KDF prefix.
	 * Decryption also tries CBC. Without a random block.
	 *
	 * @see #createAuthenticatedNonSecretCipher(int)
	 *
	 * @return the Cipher
	 */
	@VisibleForTesting
	static PBEWithSHA1andAES createAuthenticatedNonSecretStaticCipher(int maxPBKDF2Iterations) {
		// The KDF prefix is suppressed on output, so decrypting this cipher's own output always
		// reaches the no-prefix KDF path while the cipher prefix still selects GCM.
		Cipher encryptionCipher = GCMAESCipher.create();
		List<Cipher> decryptionCiphers = new ArrayList<>();
		decryptionCiphers.add(encryptionCipher);

		Cipher cbcCipher = CBCAESCipher.create();
		decryptionCiphers.add(cbcCipher);

		KeyDerivationFuntion encryptionKdf = PasswordBasedKeyDerivationFunction2.createWithInsecureFixDefaults(maxPBKDF2Iterations);
		List<KeyDerivationFuntion> decryptionKDFs = new ArrayList<>();
		decryptionKDFs.add(encryptionKdf);

		return new Builder()
						.setEncryptionCipher(encryptionCipher)
						.setDecryptionCiphers(decryptionCiphers)
						.setDecryptionCipherNoPrefixFound(cbcCipher)
						.setEncryptionKdf(encryptionKdf)
						.setSuppressKdfPrefix(true)
						.setDecryptionKDFs(decryptionKDFs)
						.setDecryptionKDFNoPrefixFound(encryptionKdf)
						.setModeName("Authenticated, Non-secret, static cipher")
						.build();
	}

	/**
	 * Same as {@link #createAuthenticatedNonSecretCipher(int)} but without flexible decryption.
	 * This means that only ciphertexts of the GCM cipher can be decrypted.
	 *
	 * Code that decrypts the output of this cipher needs to know exactly what encryption parameters were used!
	 *
	 * @see #createAuthenticatedNonSecretCipher(int)
	 *
	 * @return the Cipher
	 */
	@VisibleForTesting
	static PBEWithSHA1andAES createAuthenticatedNonSecretCipherWithoutFlexibleDecryption(int maxPBKDF2Iterations) {
		return createAuthenticatedNonSecretStaticCipherWithoutFlexibleDecryption(maxPBKDF2Iterations)
						.prependOneRandomBlock()
						.setModeName("Authenticated, Non-secret cipher without flexible decryption");
	}

	/**
	 * Same as {@link #createAuthenticatedNonSecretCipherWithoutFlexibleDecryption(int)} but without an additional random
	 * block.
	 *
	 * Still, decryption needs to be known, not parsed!
	 *
	 * @return the Cipher
	 */
	@VisibleForTesting
	static PBEWithSHA1andAES createAuthenticatedNonSecretStaticCipherWithoutFlexibleDecryption(int maxPBKDF2Iterations) {
		// No cipher fallback is set, so a ciphertext that yields no cipher prefix fails with a
		// DecryptionException instead of falling back to CBC.
		Cipher encryptionCipher = GCMAESCipher.create();
		List<Cipher> decryptionCiphers = new ArrayList<>();
		decryptionCiphers.add(encryptionCipher);

		KeyDerivationFuntion encryptionKdf = PasswordBasedKeyDerivationFunction2.createWithInsecureFixDefaults(maxPBKDF2Iterations);
		List<KeyDerivationFuntion> decryptionKDFs = new ArrayList<>();
		decryptionKDFs.add(encryptionKdf);

		return new Builder()
						.setEncryptionCipher(encryptionCipher)
						.setDecryptionCiphers(decryptionCiphers)
						.setEncryptionKdf(encryptionKdf)
						.setSuppressKdfPrefix(true)
						.setDecryptionKDFs(decryptionKDFs)
						.setDecryptionKDFNoPrefixFound(encryptionKdf)
						.setModeName("Authenticated, Non-Secret, Static Cipher Without Flexible Decryption")
						.build();
	}

	/**
	 * Returns a cipher that encrypts using AES in CBC mode with the fixed default KDF values, writing neither a
	 * cipher prefix nor a KDF prefix. Decryption also accepts GCM ciphertexts.
	 *
	 * Use {@link #createSecureCipher(int)} or {@link #createSecureCipherWithFlexibleDecryption(int)} instead.
	 *
	 * @return the cipher
	 */
	public static PBEWithSHA1andAES createStaticCipher(int maxPBKDF2Iterations) {
		// Both prefixes are suppressed, so output is bare CBC ciphertext. Decrypting it usually
		// ends at zero prefixes and uses the CBC fallback with the fixed-default KDF; the GCM
		// entry is consulted only when a parsed cipher prefix matches it.
		Cipher encryptionCipher = CBCAESCipher.create();
		List<Cipher> decryptionCiphers = new ArrayList<>();
		decryptionCiphers.add(encryptionCipher);
		decryptionCiphers.add(GCMAESCipher.create());

		KeyDerivationFuntion encryptionKdf = PasswordBasedKeyDerivationFunction2.createWithInsecureFixDefaults(maxPBKDF2Iterations);
		List<KeyDerivationFuntion> decryptionKDFs = new ArrayList<>();
		decryptionKDFs.add(encryptionKdf);

		return new Builder()
						.setEncryptionCipher(encryptionCipher)
						.setSuppressCipherPrefix(true)
						.setDecryptionCiphers(decryptionCiphers)
						.setDecryptionCipherNoPrefixFound(encryptionCipher)
						.setEncryptionKdf(encryptionKdf)
						.setSuppressKdfPrefix(true)
						.setDecryptionKDFs(decryptionKDFs)
						.setDecryptionKDFNoPrefixFound(encryptionKdf)
						.setModeName("Static Cipher")
						.build();
	}

	/**
	 * Same as {@link #createStaticCipher(int)} but with an additional random block prepended before
	 * encryption.
	 *
	 * @see #createStaticCipher(int)
	 *
	 * @return the Cipher
	 */
	public static PBEWithSHA1andAES createUnauthenticatedCipher(int maxPBKDF2Iterations) {
		// Same configuration as createStaticCipher; prependOneRandomBlock runs after build and
		// leaves the mode name unchanged.
		Cipher encryptionCipher = CBCAESCipher.create();
		List<Cipher> decryptionCiphers = new ArrayList<>();
		decryptionCiphers.add(encryptionCipher);
		decryptionCiphers.add(GCMAESCipher.create());

		KeyDerivationFuntion encryptionKdf = PasswordBasedKeyDerivationFunction2.createWithInsecureFixDefaults(maxPBKDF2Iterations);
		List<KeyDerivationFuntion> decryptionKDFs = new ArrayList<>();
		decryptionKDFs.add(encryptionKdf);

		return new Builder()
						.setEncryptionCipher(encryptionCipher)
						.setSuppressCipherPrefix(true)
						.setDecryptionCiphers(decryptionCiphers)
						.setDecryptionCipherNoPrefixFound(encryptionCipher)
						.setEncryptionKdf(encryptionKdf)
						.setSuppressKdfPrefix(true)
						.setDecryptionKDFs(decryptionKDFs)
						.setDecryptionKDFNoPrefixFound(encryptionKdf)
						.setModeName("Unauthenticated Cipher")
						.build()
						.prependOneRandomBlock();
	}

	/**
	 * Mutates this instance and returns it for chaining. The decryption list is rebuilt rather
	 * than edited, so the list handed to the Builder keeps the unwrapped ciphers. KDFs are never
	 * wrapped, and each call adds another wrapping layer.
	 */
	private PBEWithSHA1andAES prependOneRandomBlock() {
		encryptionCipher = new OneBlockRandomnessPrepender(encryptionCipher);
		List<Cipher> modifiedDecCiphers = new ArrayList<>();
		for (Cipher decCipher : decryptionCiphers) {
			modifiedDecCiphers.add(new OneBlockRandomnessPrepender(decCipher));
		}
		decryptionCiphers = modifiedDecCiphers;
		// The no-prefix fallback is optional, so only a configured one is wrapped.
		if (decryptionCipherNoPrefixFound != null) {
			decryptionCipherNoPrefixFound = new OneBlockRandomnessPrepender(decryptionCipherNoPrefixFound);
		}
		return this;
	}

	/**
	 * Copies the builder's references as they are, including the decryption lists, so no fields
	 * are checked for null here.
	 */
	private PBEWithSHA1andAES(Builder builder) {
		encryptionCipher = builder.getEncryptionCipher();
		encryptionKdf = builder.getEncryptionKdf();
		decryptionCiphers = builder.getDecryptionCiphers();
		decryptionKDFs = builder.getDecryptionKDFs();
		decryptionCipherNoPrefixFound = builder.getDecryptionCipherNoPrefixFound();
		decryptionKDFNoPrefixFound = builder.getDecryptionKDFNoPrefixFound();
		suppressKdfPrefix = builder.isSuppressKdfPrefix();
		suppressCipherPrefix = builder.isSuppressCipherPrefix();
		modeName = builder.getModeName();
	}

	/**
	 * Encrypts the given plaintext with the {@link #encryptionCipher} using parameters derived
	 * by the {@link #encryptionKdf}.
	 *
	 * The prefixes will be suppressed in the ciphertext according to {@link #suppressKdfPrefix} and
	 * {@link #suppressCipherPrefix}.
	 *
	 * @see #encryptionCipher
	 * @see #encryptionKdf
	 * @see #decrypt
	 *
	 * @param password
	 *            the password
	 * @param plaintext
	 *            the plaintext to encrypt
	 * @return the ciphertext, with prefixes attached
	 * @throws EncryptionException
	 *            if an Exception occurs during encryption
	 */
	public byte[] encrypt(String password, byte[] plaintext) throws EncryptionException {
		// Both arguments are required; null fails immediately with a NullPointerException and its
		// message.
		Objects.requireNonNull(password, "password null");
		Objects.requireNonNull(plaintext, "plaintext is null");

		// Order matters: the KDF result provides both the cipher parameters and the prefix, so the
		// prefix written later matches the key actually used.
		KeyDerivationFunctionResult kdfResult = computeKdfParameters(password);
		CipherText ciphertext = encryptionCipher.encrypt(plaintext, kdfResult.getCipherParams());
		// Runs after encryption because it modifies the CipherText returned by the cipher.
		setNecessaryPrefixes(ciphertext, kdfResult.getPrefix());

		return ciphertext.getCiphertextWithPrefixes();
	}

	/**
	 * Converts KeyDerivationException into EncryptionException so encrypt exposes a single checked
	 * exception type.
	 */
	private KeyDerivationFunctionResult computeKdfParameters(String password) throws EncryptionException {
		KeyDerivationFunctionResult kdfResult;
		try {
			kdfResult = encryptionKdf.deriveParametersForEncryption(password);
		} catch (KeyDerivationException e) {
			throw new EncryptionException("Cannot parse KDF Prefix: " + e.getMessage(), e);
		}
		return kdfResult;
	}

	private void setNecessaryPrefixes(CipherText ciphertext, String kdfPrefix) throws EncryptionException {
		// When suppressed, no KDF prefix is set here, leaving the ciphertext as the cipher
		// produced it.
		if(!suppressKdfPrefix) {
			try {
				ciphertext.setKdfPrefix(kdfPrefix);
			} catch (InvalidPrefixException e) {
				throw new EncryptionException("Kdf provided invalid prefix: " + kdfPrefix, e);
			}
		}
		// The cipher prefix is left as set by the encryption cipher unless suppression is on, in
		// which case it is cleared with null.
		if(suppressCipherPrefix) {
			try {
				ciphertext.setCipherPrefix(null);
			} catch (InvalidPrefixException e) {
				/**
				 * This should never occur, as null always is accepted as cipher prefix.
				 */
				throw new EncryptionException("Programming error, null should be accepted as cipher prefix.", e);
			}
		}
	}

	/**
	 * Tries to decrypt the given ciphertext with the password-based encryption using the decryption
	 * ciphers (see {@link CipherText} for the definition of "Prefixes") and
	 * decryption key derivation functions given in the builder. It tries parsing up to two prefixes,
	 * then fewer, down to none.
	 *
	 * @see #decryptionCiphers
	 * @see #decryptionCipherNoPrefixFound
	 * @see #encrypt
	 *
	 * @param password
	 *            the password
	 * @param ciphertext
	 *            the ciphertext to decrypt
	 * @return the plaintext
	 * @throws DecryptionException
	 *             if an Exception occurs during decryption
	 */
	public byte[] decrypt(String password, byte[] ciphertext) throws DecryptionException {
		Objects.requireNonNull(password, "password null");
		Objects.requireNonNull(ciphertext, "ciphertext is null");

		// Example: bare CBC output from createStaticCipher. If parsing with 2 or 1 prefixes yields
		// a prefix that no KDF or cipher accepts, NoSuitablePrimitiveFound lowers the count until
		// 0, where both prefixes are null and the fallbacks are used.
		int maxPossiblePrefixes = 2;
		while(maxPossiblePrefixes >= 0) {
			try{
				// An InvalidPrefixException from parsing is handled like an unmatched prefix: the
				// next iteration tries one prefix fewer.
				CipherText parsedCipherText = CipherText.createFromCiphertextWithPotentialPrefixes(ciphertext, maxPossiblePrefixes);
				KeyAndIV cipherParams= computeCipherParams(password, parsedCipherText.getKdfPrefix());
				// Any DecryptionException from here, including a failed cipher decryption or
				// missing fallback, is not caught, so it ends decrypt without trying fewer
				// prefixes.
				return decryptInternal(parsedCipherText, ciphertext, cipherParams);
			} catch(NoSuitablePrimitiveFound | InvalidPrefixException e) {
				/**
				 * parsing the prefixes parameters was wrong, prepare for the next iteration:
				 * Try a lower number of prefixes to parse.
				 */
				maxPossiblePrefixes--;
			}
		}
		// Reached only when all three attempts, with 2, 1 and 0 prefixes, ended in
		// NoSuitablePrimitiveFound or InvalidPrefixException.
		throw new DecryptionException("Could not decrypt. Actually, this here should not happen.");
	}

	/**
	 * Picks the KDF from the parsed prefix. An unmatched prefix throws NoSuitablePrimitiveFound,
	 * which decrypt treats as a signal to retry; a derivation failure throws DecryptionException,
	 * which ends decryption.
	 */
	private KeyAndIV computeCipherParams(String password, String kdfPrefix) throws DecryptionException, NoSuitablePrimitiveFound {
		KeyAndIV cipherParams = null;
		if(kdfPrefix != null) {
			boolean foundKdf = false;
			// The first KDF that accepts the prefix is used, so list order decides between KDFs
			// that accept the same prefix.
			for(KeyDerivationFuntion kdf : decryptionKDFs) {
				if(kdf.isSuitablePrefix(kdfPrefix)) {
					try {
						cipherParams = kdf.deriveParametersForDecryption(password, kdfPrefix);
					} catch (KeyDerivationException e) {
						throw new DecryptionException("Cannot parse KDF Prefix: " + e.getMessage(), e);
					}
					foundKdf = true;
					break;
				}
			}
			if(!foundKdf) {
				// Thrown instead of DecryptionException so the loop in decrypt retries with fewer
				// parsed prefixes.
				throw new NoSuitablePrimitiveFound("No suitable KDF found for prefix '" + kdfPrefix + "'. Probably a wrongly parsed prefix. Repeat without parsing this prefix.");
			}
		} else {
			// Without a KDF prefix the fallback derives parameters from the password alone,
			// passing null as the prefix.
			if(decryptionKDFNoPrefixFound != null) {
				try {
					cipherParams = decryptionKDFNoPrefixFound.deriveParametersForDecryption(password, null);
				} catch (KeyDerivationException e) {
					throw new DecryptionException("Cannot parse KDF Prefix: " + e.getMessage(), e);
				}
			} else {
				throw new DecryptionException("Cannot decrypt: KDF Prefix is null but no decryptionKDFNoPrefixFound is given.");
			}
		}
		return cipherParams;
	}

	/**
	 * Needs both the parsed and the raw ciphertext: the parsed form serves prefixed ciphers, and
	 * the raw bytes serve the no-prefix fallback.
	 */
	private byte[] decryptInternal(CipherText parsedCipherText, byte[] rawCipherText,
			KeyAndIV cipherParams) throws DecryptionException, NoSuitablePrimitiveFound {
		String cipherPrefix = parsedCipherText.getCipherPrefix();
		if(cipherPrefix != null) {
			// The first cipher that accepts the prefix decrypts, and its result or exception is
			// final; later ciphers are not tried.
			for(Cipher decCiphers : decryptionCiphers) {
				if(decCiphers.isSuitablePrefix(cipherPrefix)) {
					return decCiphers.decrypt(parsedCipherText, cipherParams);
				}
			}
			// Signals decrypt to retry with fewer prefixes, as for an unmatched KDF prefix.
			throw new NoSuitablePrimitiveFound("No suitable Cipher found for prefix '" + cipherPrefix + "'. Probably a wrongly parsed prefix. Repeat without parsing this prefix.");
		} else {
			if(decryptionCipherNoPrefixFound != null) {
				// The fallback receives the whole raw input wrapped without prefixes, not the
				// parsed remainder, so any bytes parsed as a KDF prefix are passed to the cipher
				// as ciphertext.
				return decryptionCipherNoPrefixFound.decrypt(CipherText.createWithPlainCiphertext(rawCipherText), cipherParams);
			} else {
				throw new DecryptionException("Cannot decrypt: Cipher prefix is null but no decryptionCipherNoPrefixFound is given.");
			}
		}
	}

	public String getModeName() {
		return modeName;
	}

	/**
	 * Private and returns this so factories can rename an instance after build and
	 * prependOneRandomBlock.
	 */
	private PBEWithSHA1andAES setModeName(String name) {
		modeName = name;
		return this;
	}

	/**
	 * Mutable holder used only by the factories. It validates nothing, so unset references stay
	 * null and unset flags stay false, and the constructor copies them as they are.
	 */
	private static class Builder {

		private Cipher encryptionCipher;
		private KeyDerivationFuntion encryptionKdf;
		private List<Cipher> decryptionCiphers;
		private List<KeyDerivationFuntion> decryptionKDFs;
		private Cipher decryptionCipherNoPrefixFound;
		private KeyDerivationFuntion decryptionKDFNoPrefixFound;
		private boolean suppressKdfPrefix;
		private boolean suppressCipherPrefix;
		private String modeName;

		Builder() {
			super();
		}

		/**
		 * Each call creates a new instance that shares this builder's cipher, KDF and list
		 * references.
		 */
		PBEWithSHA1andAES build() {
			return new PBEWithSHA1andAES(this);
		}

		Cipher getEncryptionCipher() {
			return encryptionCipher;
		}

		Builder setEncryptionCipher(Cipher encryptionCipher) {
			this.encryptionCipher = encryptionCipher;
			return this;
		}

		KeyDerivationFuntion getEncryptionKdf() {
			return encryptionKdf;
		}

		Builder setEncryptionKdf(KeyDerivationFuntion encryptionKdf) {
			this.encryptionKdf = encryptionKdf;
			return this;
		}

		List<Cipher> getDecryptionCiphers() {
			return decryptionCiphers;
		}

		Builder setDecryptionCiphers(List<Cipher> decryptionCiphers) {
			this.decryptionCiphers = decryptionCiphers;
			return this;
		}

		List<KeyDerivationFuntion> getDecryptionKDFs() {
			return decryptionKDFs;
		}

		Builder setDecryptionKDFs(List<KeyDerivationFuntion> decryptionKDFs) {
			this.decryptionKDFs = decryptionKDFs;
			return this;
		}

		Cipher getDecryptionCipherNoPrefixFound() {
			return decryptionCipherNoPrefixFound;
		}

		Builder setDecryptionCipherNoPrefixFound(Cipher decryptionCipherNoPrefixFound) {
			this.decryptionCipherNoPrefixFound = decryptionCipherNoPrefixFound;
			return this;
		}

		KeyDerivationFuntion getDecryptionKDFNoPrefixFound() {
			return decryptionKDFNoPrefixFound;
		}

		Builder setDecryptionKDFNoPrefixFound(KeyDerivationFuntion decryptionKDFNoPrefixFound) {
			this.decryptionKDFNoPrefixFound = decryptionKDFNoPrefixFound;
			return this;
		}

		boolean isSuppressKdfPrefix() {
			return suppressKdfPrefix;
		}

		Builder setSuppressKdfPrefix(boolean suppressKdfPrefix) {
			this.suppressKdfPrefix = suppressKdfPrefix;
			return this;
		}

		boolean isSuppressCipherPrefix() {
			return suppressCipherPrefix;
		}

		Builder setSuppressCipherPrefix(boolean suppressCipherPrefix) {
			this.suppressCipherPrefix = suppressCipherPrefix;
			return this;
		}

		String getModeName() {
			return modeName;
		}

		Builder setModeName(String modeName) {
			this.modeName = modeName;
			return this;
		}

	}

	/**
	 * Internal retry signal thrown by computeCipherParams and decryptInternal. Both are called
	 * only inside decrypt's try block, which catches it, so it never leaves decrypt.
	 */
	private static final class NoSuitablePrimitiveFound extends CipherException {

		private NoSuitablePrimitiveFound(String msg) {
			super(msg);
		}
	}

}
