/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with padding through Bouncy Castle,
 * taking the key and IV from a KeyAndIV. Every call builds its own padded CBC cipher over a new
 * AES engine, so an instance holds only the block size. encrypt returns the ciphertext wrapped in
 * a CipherText tagged with the "CBC" prefix, which isSuitablePrefix recognises. decrypt works on
 * the plain ciphertext bytes.
 */
package com.taldezo.iam.security.util.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.MultiBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class CBCAESCipher implements Cipher {
  private static final String CBC_CIPHER_PREFIX = "CBC";

  /**
   * The AES block size, 16 bytes, read once from an engine at construction.
   */
  private final int blockSize;


  public static CBCAESCipher create() {
    return new CBCAESCipher();
  }

  private CBCAESCipher() {
    blockSize = createAESEngine().getBlockSize();
  }


  @Override
  public CipherText encrypt(byte[] plaintext, KeyAndIV parameters) throws EncryptionException {
    // With no padding argument, Bouncy Castle uses PKCS7 padding, which always adds at least one
    // byte.
    final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
        CBCBlockCipher.newInstance(createAESEngine()));
    try {
      cipher.init(true, convertToCipherParameters(parameters));
      // The size rounds up to the next whole block. A 20-byte plaintext needs 32 bytes, and a
      // 16-byte plaintext also needs 32 because a full padding block is appended. So the array is
      // filled exactly, and the count returned by doFinal is not needed.
      final byte[] ciphertext = new byte[cipher.getOutputSize(plaintext.length)];
      final int len = cipher.processBytes(plaintext, 0, plaintext.length, ciphertext, 0);
      cipher.doFinal(ciphertext, len);
      // The prefix marks the ciphertext as CBC so that isSuitablePrefix can match it when the
      // stored form is read back.
      return CipherText.createWithPlainCiphertext(ciphertext).setCipherPrefix(CBC_CIPHER_PREFIX);
    } catch (CryptoException | IllegalArgumentException | CipherText.InvalidPrefixException e) {
      throw new EncryptionException("Cannot encrypt: " + e.getMessage(), e);
    }
  }

  private static MultiBlockCipher createAESEngine() {
    return AESEngine.newInstance();
  }


  @Override
  public byte[] decrypt(CipherText ciphertext, KeyAndIV parameters) throws DecryptionException {
    final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
        CBCBlockCipher.newInstance(createAESEngine()));
    cipher.init(false, convertToCipherParameters(parameters));
    try {
      final byte[] ciphertextBytes = ciphertext.getCiphertextPlain();
      // For decryption this is an upper bound that still counts the padding bytes.
      final byte[] plaintext = new byte[cipher.getOutputSize(ciphertextBytes.length)];
      int outputLen = cipher.processBytes(ciphertextBytes, 0, ciphertextBytes.length, plaintext, 0);
      // doFinal strips the padding and counts only the real bytes; padding that does not check out
      // throws InvalidCipherTextException. For example, 32 ciphertext bytes from a 20-byte
      // plaintext give an outputLen of 20.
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
    return CBC_CIPHER_PREFIX.equals(prefix);
  }

  @Override
  public int blockSizeInBytes() {
    return blockSize;
  }


  private CipherParameters convertToCipherParameters(KeyAndIV keyAndIv) {
    return new ParametersWithIV(new KeyParameter(keyAndIv.getKey()), keyAndIv.getIV());
  }
}
