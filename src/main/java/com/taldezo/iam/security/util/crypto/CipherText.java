package com.taldezo.iam.security.util.crypto;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.Arrays;

/**
 * Holds the ciphertext bytes plus optional kdf and cipher prefixes, serialised as
 * "[kdf][cipher]bytes". Prefix text uses ISO-8859-1, so each char is one byte and the brackets can
 * be searched bytewise.
 */
final class CipherText {

  private static final byte PREFIX_START = '[';

  private static final byte PREFIX_END = ']';

  private final byte[] ciphertext;

  private String kdfPrefix;

  private String cipherPrefix;

  /**
   * Tries to extract up to the provided number of prefixes at the beginning of the provided input and returns a
   * {@link CipherText} which represents the remaining plain ciphertext with those prefixes.
   *
   * @param ciphertext The ciphertext which may start with encoded prefixes
   * @param maxPossiblePrefixes The maximum number of prefixes that may be in the ciphertext. Currently the only
   *     supported values are 0, 1 (meaning the ciphertext has a cipherprefix, but no kdf prefix), and 2 (meaning the
   *     ciphertext has a kdf prefix and a cipher prefix).
   * @throws InvalidPrefixException If the provided ciphertext is only a prefix.
   */
  static CipherText createFromCiphertextWithPotentialPrefixes(byte[] ciphertext, int maxPossiblePrefixes)
      throws InvalidPrefixException {
    Preconditions.checkArgument(maxPossiblePrefixes >= 0 && maxPossiblePrefixes <= 2,
        "The supported maximum number of prefixes is 0, 1 or 2.");
    final String[] prefixes = new String[maxPossiblePrefixes];
    int foundPrefixes = 0;
    // Each round strips one leading "[...]" group. Prefixes are stored in the order found.
    for (; foundPrefixes < maxPossiblePrefixes; foundPrefixes++) {
      if (ciphertext.length == 0) {
        // a real ciphertext is never empty once its prefixes are cut off
        throw new InvalidPrefixException("After extracting " + foundPrefixes
            + " prefixes, the remaining ciphertext is empty. The extracted prefixes were most likely a false positive.");
      }
      if (ciphertext[0] == PREFIX_START) {
        // another prefix starts here, now search for the end and try to extract
        final int endIndex = Bytes.indexOf(ciphertext, PREFIX_END);
        if (endIndex < 0) {
          // no end found, we arrived at the end of the valid prefix region
          break;
        }
        // Takes the bytes between the brackets, so "[]" yields an empty prefix.
        final byte[] prefixBytes = Arrays.copyOfRange(ciphertext, 1, endIndex);
        prefixes[foundPrefixes] = byteArrayToString(prefixBytes);
        // and cut it out for the next iteration
        ciphertext = Arrays.copyOfRange(ciphertext, endIndex + 1, ciphertext.length);
      } else {
        // the ciphertext does not start with the control character for a prefix, so we are done.
        break;
      }
    }

    final CipherText res = new CipherText(ciphertext);
    // A single prefix is always read as the cipher prefix, never as a kdf prefix.
    switch (foundPrefixes) {
      case 0:
        break;
      case 1:
        res.setCipherPrefix(prefixes[0]);
        break;
      case 2:
        // The setters reject a prefix holding '[', for example "a[b" parsed from "[a[b]x", so such
        // input throws InvalidPrefixException.
        res.setKdfPrefix(prefixes[0]).setCipherPrefix(prefixes[1]);
        break;
      default:
        throw new IllegalArgumentException("Too many prefixes.");
    }
    return res;
  }

  /**
   * Convenience method for when there are no prefixes inside the provided ciphertext, i.e., the provided ciphertext is
   * the actual ciphertext.
   *
   * @return the created {@link CipherText}, which will have no prefixes at all but be the plaintext ciphertext bytes
   */
  static CipherText createWithPlainCiphertext(byte[] ciphertext) {
    try {
      // With zero prefixes the loop never runs, so InvalidPrefixException cannot arise, even for
      // an empty array.
      return createFromCiphertextWithPotentialPrefixes(ciphertext, 0);
    } catch (InvalidPrefixException e) {
      // this should never happen!
      throw new IllegalStateException(
          "When creating a CipherText without prefixes (maxPossiblePrefixes = 0), there should be no InvalidPrefixException => Programming Error",
          e);
    }
  }

  /**
   * Instances are created through the factory methods only.
   */
  private CipherText(byte[] ciphertext) {
    super();
    // Rejects null, but an empty array is accepted here even though parsing with prefixes rejects
    // it.
    this.ciphertext = Preconditions.checkNotNull(ciphertext);
  }

  String getKdfPrefix() {
    return kdfPrefix;
  }

  CipherText setKdfPrefix(String kdfPrefix) throws InvalidPrefixException {
    this.kdfPrefix = checkForInvalidSymbolsInPrefix(kdfPrefix);
    return this;
  }

  String getCipherPrefix() {
    return cipherPrefix;
  }

  CipherText setCipherPrefix(String cipherPrefix) throws InvalidPrefixException {
    this.cipherPrefix = checkForInvalidSymbolsInPrefix(cipherPrefix);
    return this;
  }

  byte[] getCiphertextPlain() {
    // Returns the internal array without copying, so callers must not modify it.
    return ciphertext;
  }

  byte[] getCiphertextWithPrefixes() {
    // Prefixes are written only when a cipher prefix is set; a kdf prefix on its own is dropped.
    // Both branches return a new array.
    if (cipherPrefix != null) {
      return Arrays.concatenate(
          Arrays.concatenate(convertStringToPrefix(kdfPrefix), convertStringToPrefix(cipherPrefix)), ciphertext);
    } else {
      return ciphertext.clone();
    }
  }

  private byte[] convertStringToPrefix(String prefix) {
    if (prefix != null) {
      byte[] prefixBytes = toByteArray(prefix);
      // For example, "GCM" becomes the 5 bytes "[GCM]".
      byte[] result = new byte[prefixBytes.length + 2]; // 2 bytes for '[' and ']'
      result[0] = PREFIX_START;
      System.arraycopy(prefixBytes, 0, result, 1, prefixBytes.length);
      result[result.length - 1] = PREFIX_END;
      return result;
    } else {
      return new byte[0];
    }
  }

  /**
   * Keeps serialisation reversible, since a bracket inside a prefix would shift where parsing
   * splits.
   */
  private String checkForInvalidSymbolsInPrefix(String prefix) throws InvalidPrefixException {
    if (prefix == null) {
      return null;
    } else {
      byte[] prefixBytes = toByteArray(prefix);
      if (Bytes.indexOf(prefixBytes, PREFIX_START) >= 0 || Bytes.indexOf(prefixBytes, PREFIX_END) >= 0) {
        throw new InvalidPrefixException("Prefix contains invalid character.");
      }
      return prefix;
    }
  }

  private static byte[] toByteArray(String string) {
    // Characters outside ISO-8859-1 are encoded as '?'.
    return string.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static String byteArrayToString(byte[] input) {
    return new String(input, StandardCharsets.ISO_8859_1);
  }

  /**
   * The prefix contains invalid symbols.
   */
  public static final class InvalidPrefixException extends CipherException {
    private InvalidPrefixException(String msg) {
      super(msg);
    }
  }
}
