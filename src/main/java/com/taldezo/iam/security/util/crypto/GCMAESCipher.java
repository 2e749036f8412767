/*
 * Encrypts and decrypts byte arrays with AES-GCM through Bouncy Castle, taking the key and IV from
 * a KeyAndIV and tagging its output with the "GCM" prefix. encrypt refuses IVs shorter than the
 * AES block size, then builds a fresh GCM cipher over a new AES engine for that call. decrypt
 * first requires the ciphertext's cipher prefix to be "GCM", then verifies the authentication tag
 * while it decrypts. Only the block size is kept between calls.
 */
package com.taldezo.iam.security.util.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.MultiBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Symmetric Cipher AES/GCM.
 *
 */
public final class GCMAESCipher implements Cipher {
  private static final String GCM_CIPHER_PREFIX = "GCM";

  /**
   * 16 bytes, the AES block size. It is read once at construction and used as the minimum IV
   * length.
   */
  private final int computedBlockSizeInBytes;

  public static GCMAESCipher create() {
    return new GCMAESCipher();
  }


  private GCMAESCipher() {
    computedBlockSizeInBytes = createAESEngine().getBlockSize();
  }


  @Override
  public CipherText encrypt(byte[] plaintext, KeyAndIV parameters) throws EncryptionException {
    // For example, a 12-byte IV is refused because 12 < 16, while IVs of 16 bytes or more pass.
    if ( parameters.getIV().length < blockSizeInBytes() ) {
      throw new EncryptionException( "The IV is too short, it should have at least length " + blockSizeInBytes());
    }
    final AEADBlockCipher aeCipher = GCMBlockCipher.newInstance(createAESEngine());
    try {
      aeCipher.init(true, convertToCipherParameters(parameters));
      // With ParametersWithIV the tag is 128 bits, so the output is the plaintext length plus 16;
      // for example, 10 bytes become 26.
      final byte[] ciphertext = new byte[aeCipher.getOutputSize(plaintext.length)];
      final int len = aeCipher.processBytes(plaintext, 0, plaintext.length, ciphertext, 0);
      // Appends the tag after the encrypted bytes. The array was sized exactly, so the return
      // value is not needed.
      aeCipher.doFinal(ciphertext, len);
      return CipherText.createWithPlainCiphertext(ciphertext).setCipherPrefix(GCM_CIPHER_PREFIX);
    } catch (CryptoException | IllegalArgumentException | CipherText.InvalidPrefixException e) {
      throw new EncryptionException("Cannot encrypt: " + e.getMessage(), e);
    }
  }

  @Override
  public byte[] decrypt(CipherText ciphertext, KeyAndIV parameters) throws DecryptionException {
    // A null prefix also fails here, because equals on the constant returns false for null.
    if (!isSuitablePrefix(ciphertext.getCipherPrefix())) {
      throw new DecryptionException("Not a suitable ciphertext, prefix wrong.");
    }
    final AEADBlockCipher cipher = GCMBlockCipher.newInstance(createAESEngine());
    cipher.init(false, convertToCipherParameters(parameters));
    try {
      final byte[] ciphertextBytes = ciphertext.getCiphertextPlain();
      // For decryption this size already leaves out the 16 tag bytes.
      final byte[] plaintext = new byte[cipher.getOutputSize(ciphertextBytes.length)];
      int outputLen = cipher.processBytes(ciphertextBytes, 0, ciphertextBytes.length, plaintext, 0);
      // doFinal compares the tag. A mismatch from a wrong key, a wrong IV or altered bytes throws
      // InvalidCipherTextException, so no plaintext is returned.
      outputLen += cipher.doFinal(plaintext, outputLen);
      // trim to right length
      final byte[] output = new byte[outputLen];
      System.arraycopy(plaintext, 0, output, 0, outputLen);
      return output;
    } catch (DataLengthException | IllegalStateException | InvalidCipherTextException e) {
      throw new DecryptionException("failed to decrypt: " + e.getMessage(), e);
    }
  }

  @Override
  public boolean isSuitablePrefix(String prefix) {
    return GCM_CIPHER_PREFIX.equals(prefix);
  }

  /**
   * The blocksize doesn't make sense for a AEAD-cipher like GCM, but it is still stored, since the minimum IV length
   * is checked against it.
   */
  @Override
  public int blockSizeInBytes() {
    return computedBlockSizeInBytes;
  }

  private static MultiBlockCipher createAESEngine() {
    return AESEngine.newInstance();
  }

  /**
   * Each getter on KeyAndIV returns a copy of the stored array.
   */
  private CipherParameters convertToCipherParameters(KeyAndIV keyAndIv) {
    return new ParametersWithIV(new KeyParameter(keyAndIv.getKey()), keyAndIv.getIV());
  }
}
