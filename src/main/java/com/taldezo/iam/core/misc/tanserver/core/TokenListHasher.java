/*
 * Hashes plain token lists and converts hashed lists to and from a compact big-endian byte layout.
 * hashList applies the configured PasswordHash to each plain token in order, so hash i always
 * belongs to token i. hashedTokenListToBytes writes a header (version, identification, generation
 * time, list size, latest used index and token) followed by one record per unused index.
 * hashedTokenListFromBytes reads the same layout, checks each field's length before reading it,
 * and leaves slots without a record null. The private int and long helpers fix the byte order that
 * both directions share.
 */
package com.taldezo.iam.core.misc.tanserver.core;

import com.taldezo.iam.core.misc.tanserver.core.impl.HashedTokenListImpl;
import com.taldezo.iam.core.misc.tanserver.core.impl.TokenHashImpl;
import com.taldezo.iam.core.misc.tanserver.core.impl.TokenImpl;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Hashes plain token lists and encodes/decodes hashed token lists to/from bytes.
 *
 */
public class TokenListHasher {

  /**
   * Written as the first int of every encoding, and decoding rejects any other leading value, so a
   * change to the layout needs a new number, after which encodings with the old number no longer
   * load.
   */
  private static final int ENCODING_VERSION = 13;

  /**
   * Used only by hashList; the static encode and decode methods work on bytes that are already
   * hashed and do not need it.
   */
  private final PasswordHash hashFunction;

  /**
   * Creates a new hasher for the given hash function.
   *
   * @param hashFunction
   *          Hash function to use to hash the tokens of the plain lists. Must not be <tt>null</tt>.
   *
   * @throws IllegalArgumentException
   *           if the hash function is <tt>null</tt>.
   */
  public TokenListHasher(PasswordHash hashFunction) {
    // Checked here so that hashList never meets a null hash function later.
    if (hashFunction == null) {
      throw new IllegalArgumentException("hash function null");
    }

    this.hashFunction = hashFunction;
  }

  /**
   * Hashes the given <em>plain</em> list and returns a new {@link HashedTokenList} with all the properties and values
   * of the original list.
   *
   * @param plainList
   *          List of plain tokens
   * @return corresponding list with hashed tokens instead of the original plain tokens.
   */
  public HashedTokenList hashList(PlainTokenList plainList) {
    if (plainList == null) {
      throw new IllegalArgumentException("plain list null");
    }

    // One slot per plain token, so indices in the hashed list line up with positions in the plain
    // list.
    TokenHash[] hashes = new TokenHash[plainList.getNumberOfTokens()];
    for (int i = 0; i < hashes.length; i++) {
      // getToken throws IllegalStateException after clear(), as PlainTokenList documents, so a
      // plain list must be hashed before it is cleared.
      hashes[i] = new TokenHashImpl(hashFunction.getPasswordHash(plainList.getToken(i).getValue()));
    }

    // Only identification and generation date are passed on; no latest used index or token is
    // given to this constructor.
    return new HashedTokenListImpl(plainList.getIdentification(), plainList.getGenerationDate(), hashes);
  }

  /**
   * Converts a <tt>HashedTokenList</tt> to a byte array representation.
   *
   * @param list
   *          List to persist.
   * @return byte array representation. <tt>null</tt> if list is <tt>null</tt>.
   * @throws IOException
   *           in case of serialize error.
   */
  @Nullable
  @SuppressFBWarnings("PZLA_PREFER_ZERO_LENGTH_ARRAYS")
  public static byte[] hashedTokenListToBytes(HashedTokenList list) throws IOException {
    // A null list gives null rather than an exception, unlike the decoder, which rejects a null
    // array.
    if (list == null) {
      return null;
    }

    /* guessed value, avoiding double size */
    int guessLength = 4; // list encoding version number

    // guessLength only sets the stream's initial capacity; if it is too small the stream grows, so
    // a poor estimate costs copying, not correctness.
    guessLength += 4; // length of list identification string
    byte[] idBytes = list.getIdentification().getBytes(Charset.defaultCharset());
    guessLength += idBytes.length; // identification string

    guessLength += 4; // list generation time-stamp
    guessLength += 4; // numberOfTokens
    guessLength += 4; // length of latest used token

    if (list.getLatestUsedToken() != null) {
      guessLength += list.getLatestUsedToken().getValue().length(); // latest used token
    }

    // Only unused indices are written; a used token leaves no record and comes back as an empty
    // slot when decoded.
    int[] unusedIndices = list.getUnusedIndices();
    if (unusedIndices.length > 0) {
      // Estimates each record as 4 bytes of index, 4 bytes of hash length and the hash length of
      // the first unused token, e.g. 3 unused indices with 32-byte hashes add 3 * 40 = 120.
      guessLength += unusedIndices.length * (8 + list.getTokenHash(unusedIndices[0]).getValue().length);
    }

    // just to be on the safe side
    guessLength += 100;

    try (ByteArrayOutputStream baos = new ByteArrayOutputStream(guessLength)) {
      // Reused for every int field; intToBytes overwrites all four bytes each time, so nothing
      // from an earlier field remains.
      byte[] intBuffer = new byte[4];

      // encoding version number
      intToBytes(ENCODING_VERSION, intBuffer, 0);
      baos.write(intBuffer);

      // identification
      intToBytes(idBytes.length, intBuffer, 0);
      baos.write(intBuffer);
      baos.write(idBytes);

      // generation time stamp
      byte[] longBuffer = new byte[8];
      // Stored as eight big-endian bytes of milliseconds; the decoder rejects a negative value.
      longToBytes(list.getGenerationDate().getTime(), longBuffer, 0);
      baos.write(longBuffer);

      // list length
      intToBytes(list.getNumberOfTokens(), intBuffer, 0);
      baos.write(intBuffer);

      // latest used token index
      intToBytes(list.getLatestUsedTokenIndex(), intBuffer, 0);
      // -1 is written when no token has been used, and the decoder accepts it as the lowest legal
      // value.
      baos.write(intBuffer);

      // A missing latest token is encoded as length 0 with no bytes after it, which the decoder
      // turns back into null.
      int lengthOfLatestUsedToken = list.getLatestUsedToken() == null ? 0 : list.getLatestUsedToken().getValue()
          .length();
      intToBytes(lengthOfLatestUsedToken, intBuffer, 0);
      baos.write(intBuffer);
      if (lengthOfLatestUsedToken > 0) {
        baos.write(list.getLatestUsedToken().getValue().getBytes(Charset.defaultCharset()));
      }

      TokenHash tokenHash;
      // Records follow the order of getUnusedIndices; the decoder does not depend on that order
      // because each record carries its own index.
      for (int index : unusedIndices) {
        tokenHash = list.getTokenHash(index);
        intToBytes(index, intBuffer, 0);
        baos.write(intBuffer);

        // Each hash carries its own length, so hashes of different lengths can sit in one list.
        intToBytes(tokenHash.getValue().length, intBuffer, 0);
        baos.write(intBuffer);

        baos.write(tokenHash.getValue());
      }

      return baos.toByteArray();
    }
  }

  /**
   * Creates a <tt>HashedTokenList</tt> from a byte array representation as created by
   * {@link #hashedTokenListToBytes(HashedTokenList)}.
   *
   * @param encodedList
   *          byte array representation.
   * @return HashedTokenList.
   * @throws IOException
   *           in case of deserialize errors.
   * @throws IllegalArgumentException
   *           if encodedList byte array is <tt>null</tt>.
   */
  public static HashedTokenList hashedTokenListFromBytes(byte[] encodedList) throws IOException {
    if (encodedList == null) {
      throw new IllegalArgumentException("encoded list null");
    }

    int pos = 0;
    // Every field is checked against the array length before it is read, so truncated input ends
    // in an IOException instead of the IllegalArgumentException that bytesToInt would throw.
    if (pos + 4 > encodedList.length) {
      throw new IOException("encoded hashed token list too short: decoding 4 bytes into encoding version at position "
          + pos);
    }
    int encodingVersion = bytesToInt(encodedList, pos);
    pos += 4;
    // Checked before any other field is parsed, so bytes of another layout are never interpreted
    // field by field.
    if (encodingVersion != ENCODING_VERSION) {
      throw new IOException("encoded hashed token list unknown encoding version " + encodingVersion);
    }

    if (pos + 4 > encodedList.length) {
      throw new IOException(
          "encoded hashed token list too short: decoding 4 bytes into identification string length at position " + pos);
    }
    int idLength = bytesToInt(encodedList, pos);
    if (idLength < 0 || pos + idLength > encodedList.length) {
      throw new IOException("encoded hashed token list corrupted: parsed illegal identification string length ("
          + idLength + ") at position " + pos);
    }
    pos += 4;
    // Runs after the length field is skipped and checks that the identification bytes themselves
    // fit, e.g. with 20 bytes in total, pos 8 and idLength 15 it fails since 23 > 20.
    if (pos + idLength > encodedList.length) {
      throw new IOException("encoded hashed token list too short: decoding " + idLength + " bytes into identification "
          + "string at position " + pos);
    }
    // Decoded with the platform default charset, as the encoder wrote it, so both sides need the
    // same default for the identification to round-trip.
    String id = new String(encodedList, pos, idLength, Charset.defaultCharset());
    pos += idLength;

    if (pos + 8 > encodedList.length) {
      throw new IOException("encoded hashed token list too short: decoding 8 bytes into list generation timestamp at "
          + "position " + pos);
    }
    long creationDateMillis = bytesToLong(encodedList, pos);
    pos += 8;
    if (creationDateMillis < 0) {
      throw new IOException("encoded hashed token list corrupted: parsed illegal list generation timestamp ("
          + creationDateMillis + ") at position " + pos);
    }
    Date creationDate = new Date(creationDateMillis);

    if (pos + 4 > encodedList.length) {
      throw new IOException("encoded hashed token list too short: decoding 4 bytes into list length at position " + pos);
    }
    // Fixes the size of the hash array; the records that follow are placed into it by their own
    // index.
    int numberOfTokens = bytesToInt(encodedList, pos);
    if (numberOfTokens < 0) {
      throw new IOException("encoded hashed token list corrupted: parsed illegal token list length " + numberOfTokens
          + " at position " + pos);
    }

    pos += 4;
    if (pos + 4 > encodedList.length) {
      throw new IOException("encoded hashed token list too short: decoding 4 bytes into latest used token index at "
          + "position " + pos);
    }
    int latestUsedTokenIndex = bytesToInt(encodedList, pos);
    // -1 means that no token has been used yet, as getLatestUsedTokenIndex documents, so only
    // values below it are rejected.
    if (latestUsedTokenIndex < -1) {
      throw new IOException("encoded hashed token list corrupted: parsed illegal latest used token index"
          + latestUsedTokenIndex + " at position " + pos);
    }

    pos += 4;
    if (pos + 4 > encodedList.length) {
      throw new IOException("encoded hashed token list too short: decoding 4 bytes into length of latest used token at "
          + "position " + pos);
    }
    int latestUsedTokenLength = bytesToInt(encodedList, pos);
    if (latestUsedTokenLength < 0 || pos + latestUsedTokenLength > encodedList.length) {
      throw new IOException("encoded hashed token list corrupted: parsed illegal length of latest used token"
          + latestUsedTokenLength + " at position " + pos);
    }
    pos += 4;

    TanServerToken latestUsedToken;
    // Length 0 is the encoder's marker for no latest token; it maps to null and consumes no bytes.
    if (latestUsedTokenLength == 0) {
      latestUsedToken = null;
    } else {
      latestUsedToken = new TokenImpl(new String(encodedList, pos, latestUsedTokenLength, Charset.defaultCharset()));
      pos += latestUsedTokenLength;
    }

    // Slots start null and only those named by a record receive a hash, so every index the encoder
    // skipped as used stays null.
    TokenHash[] hashes = new TokenHashImpl[numberOfTokens];
    for (int i = 0; i < hashes.length; i++) {
      hashes[i] = null;
    }
    // No record count is stored; records are read until the array is exhausted, so the trailing
    // bytes must form complete records or decoding fails.
    while (pos < encodedList.length) {
      if (pos + 4 > encodedList.length) {
        throw new IOException("encoded hashed token list too short: decoding 4 bytes into hash index at position "
            + pos);
      }
      int index = bytesToInt(encodedList, pos);
      if (index < 0) {
        throw new IOException("encoded hashed token list corrupted: parsed illegal index position (" + index
            + ") at " + "position " + pos);
      }

      pos += 4;
      if (pos + 4 > encodedList.length) {
        throw new IOException(
            "encoded hashed token list too short: decoding 4 bytes into hash value length at position " + pos);
      }
      int hashLength = bytesToInt(encodedList, pos);
      if (hashLength < 0) {
        throw new IOException("encoded hashed token list corrupted: parsed illegal hash value length (" + hashLength
            + ") at " + "position " + pos);
      }

      pos += 4;
      if (pos + hashLength > encodedList.length) {
        throw new IOException("encoded hashed token list too short: decoding " + hashLength + " bytes into hash value "
            + "at position " + pos);
      }
      // Stores the hash at the index named by the record; a later record with the same index
      // replaces an earlier one.
      hashes[index] = new TokenHashImpl(encodedList, pos, hashLength);

      pos += hashLength;
    }

    // Unlike hashList, this constructor also receives the latest used index and token read from
    // the header.
    return new HashedTokenListImpl(id, creationDate, hashes, latestUsedTokenIndex, latestUsedToken);
  }

  /* ---------------------------- access to bytes of different types ------------------------------ */

  private static void intToBytes(int value, byte[] output, int offset) {
    if (output.length < offset + 4) {
      throw new IllegalArgumentException("output buffer too short or offset too large");
    }
    int bitsInByte = Byte.SIZE;
    // Big-endian order, most significant byte first, e.g. 258 becomes 00 00 01 02.
    output[offset + 0] = (byte) (value >>> (3 * bitsInByte));
    output[offset + 1] = (byte) (value >>> (2 * bitsInByte));
    output[offset + 2] = (byte) (value >>> (1 * bitsInByte));
    output[offset + 3] = (byte) value;
  }

  private static int bytesToInt(byte[] bytes, int offset) {
    if (bytes == null) {
      throw new IllegalArgumentException("input byte array is null");
    }
    if (bytes.length < offset + 4) {
      throw new IllegalArgumentException("byte array is too short or offset too large");
    }
    int bitsInByte = Byte.SIZE;
    // Each byte is masked with 0xff because Java bytes are signed; without the mask a byte 0x80
    // widens to -128 and sets every higher bit, so 00 00 00 80 would read as -128 instead of 128.
    return (bytes[offset + 0] & 0xff) << (3 * bitsInByte) | (bytes[offset + 1] & 0xff) << (2 * bitsInByte)
        | (bytes[offset + 2] & 0xff) << (1 * bitsInByte) | (bytes[offset + 3] & 0xff) << (0 * bitsInByte);
  }

  private static void longToBytes(long value, byte[] output, int offset) {
    if (output.length < offset + 8) {
      throw new IllegalArgumentException("output buffer too short or offset to large");
    }
    int bitsInByte = Byte.SIZE;
    // Same big-endian order as intToBytes, spread over eight bytes; only the generation timestamp
    // uses it here.
    output[offset + 0] = (byte) (value >>> (7 * bitsInByte));
    output[offset + 1] = (byte) (value >>> (6 * bitsInByte));
    output[offset + 2] = (byte) (value >>> (5 * bitsInByte));
    output[offset + 3] = (byte) (value >>> (4 * bitsInByte));
    output[offset + 4] = (byte) (value >>> (3 * bitsInByte));
    output[offset + 5] = (byte) (value >>> (2 * bitsInByte));
    output[offset + 6] = (byte) (value >>> (1 * bitsInByte));
    output[offset + 7] = (byte) value;
  }

  private static long bytesToLong(byte[] bytes, int offset) {
    if (bytes == null) {
      throw new IllegalArgumentException("input byte array is null");
    }
    if (bytes.length < offset + 8) {
      throw new IllegalArgumentException("byte array is too short or offset too large");
    }
    int bitsInByte = Byte.SIZE;
    // Each masked byte is cast to long before the shift, because an int shift uses its distance
    // modulo 32, which would put the upper four bytes in the wrong positions.
    return (long) (bytes[offset + 0] & 0xff) << (7 * bitsInByte) | (long) (bytes[offset + 1] & 0xff) << (6 * bitsInByte)
        | (long) (bytes[offset + 2] & 0xff) << (5 * bitsInByte) | (long) (bytes[offset + 3] & 0xff) << (4 * bitsInByte)
        | (long) (bytes[offset + 4] & 0xff) << (3 * bitsInByte) | (long) (bytes[offset + 5] & 0xff) << (2 * bitsInByte)
        | (long) (bytes[offset + 6] & 0xff) << (1 * bitsInByte) | (long) (bytes[offset + 7] & 0xff) << (0 * bitsInByte);
  }

}
