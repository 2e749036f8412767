package com.taldezo.iam.security.util.crypto;

import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Wraps a cipher and randomizes it by making the first cipher block
 * useless randomness. This randomization hides changes in the
 * plaintext, since changes in the first plaintext cipher block will
 * result in ciphertexts not related to the original ciphertexts. This
 * invalidates changes in binary data that was encrypted with this
 * cipher.
 */
public class OneBlockRandomnessPrepender implements Cipher {
	/**
	 * One random generator is shared by all instances.
	 */
	private static final SecureRandom PRNG = SeededSecureRandom.getInstance();
	
	private final Cipher cipher;
	
	
	public OneBlockRandomnessPrepender(Cipher cipher) {
		this.cipher = Preconditions.checkNotNull(cipher);
	}

	
	@Override
	public CipherText encrypt(byte[] plaintext, KeyAndIV parameters) throws EncryptionException {
		return cipher.encrypt(prependRandomBlock(plaintext), parameters);
	}
	
	
	private byte[] prependRandomBlock(byte[] plaintext) {
		byte[] randomBlock = generateRandomBlock();
		return Bytes.concat(randomBlock, plaintext);
	}
	
	
	private byte[] generateRandomBlock() {
		// The prefix is exactly one block of the wrapped cipher, so only the first plaintext block
		// is random.
		byte[] randomBlock = new byte[cipher.blockSizeInBytes()];
		PRNG.nextBytes(randomBlock);
		return randomBlock;
	}

	
	@Override
	public byte[] decrypt(CipherText ciphertext, KeyAndIV parameters) throws DecryptionException {
		return removeRandomBlock(cipher.decrypt(ciphertext, parameters));
	}
	
	
	private byte[] removeRandomBlock(byte[] plaintext) {
		// Drops one block size of leading bytes. This only reverses encrypt of this class; a
		// decrypted result shorter than one block makes copyOfRange throw.
		return Arrays.copyOfRange(plaintext, cipher.blockSizeInBytes(), plaintext.length);
	}

	
	@Override public boolean isSuitablePrefix(String prefix) { return cipher.isSuitablePrefix(prefix); }
	/**
	 * The block size is delegated, so the wrapper reports the same size as the cipher it wraps.
	 */
	@Override public int blockSizeInBytes() { return cipher.blockSizeInBytes(); }
}
