package com.taldezo.iam.core.misc.util.ticket.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** This is a helper class offering some useful functions for handling byte arrays. */
public final class ByteUtils {

	private static final byte[] GZIP_HEADER = new byte[] { 0x1F, (byte) 0x8B };
	private static final int BITS_IN_A_BYTE = 8;
	/** Upper bound for decompressed data, far above any ticket, so that a small input cannot fill the memory. */
	private static final int MAX_DECOMPRESSED_SIZE = 1024 * 1024;

	private ByteUtils() {
	}

	/**
	 * Concatenates two byte arrays.
	 *
	 * @param ba1
	 *            the first byte array
	 * @param ba2
	 *            the second byte array
	 * 
	 * @return concatenation of the two input arrays
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the input arrays is null
	 */
	public static byte[] concatenate(final byte[] ba1, final byte[] ba2) {
		if (null == ba1) {
			throw new IllegalArgumentException("byte array 1 is null");
		}
		if (null == ba2) {
			throw new IllegalArgumentException("byte array 2 is null");
		}

		final byte[] res = new byte[ba1.length + ba2.length];
		System.arraycopy(ba1, 0, res, 0, ba1.length);
		System.arraycopy(ba2, 0, res, ba1.length, ba2.length);
		return res;
	}

	/**
	 * Converts a long number into an array of 8 bytes.
	 *
	 * @param value
	 *            the long value to convert
	 * 
	 * @return an array with the 8 bytes representing the specified long value (MSB first)
	 */
	public static byte[] longToBytes(final long value) {
		final byte[] output = new byte[8];
		output[0] = (byte) (value >>> 56);
		output[1] = (byte) (value >>> 48);
		output[2] = (byte) (value >>> 40);
		output[3] = (byte) (value >>> 32);
		output[4] = (byte) (value >>> 24);
		output[5] = (byte) (value >>> 16);
		output[6] = (byte) (value >>> 8);
		output[7] = (byte) value;
		return output;
	}

	/**
	 * Extracts a 64 bit value from a byte array.
	 *
	 * @param bytes
	 *            the byte array
	 * @param offset
	 *            the offset to start reading the bytes from
	 * 
	 * @return the value expressed by the 8 bytes, MSB first
	 * 
	 * @throws IllegalArgumentException
	 *             if the byte array is null or too short to contain an entire long
	 */
	public static long bytesToLong(final byte[] bytes, final int offset) {

		if (null == bytes) {
			throw new IllegalArgumentException("input byte array is null");
		}
		if (bytes.length < offset + 8) {
			throw new IllegalArgumentException("byte array is too short or offset too large");
		}

		return ((long) (bytes[offset + 0] & 0xff) << 56) | (long) (bytes[offset + 1] & 0xff) << 48
				| (long) (bytes[offset + 2] & 0xff) << 40 | (long) (bytes[offset + 3] & 0xff) << 32
				| (long) (bytes[offset + 4] & 0xff) << 24 | (long) (bytes[offset + 5] & 0xff) << 16
				| (long) (bytes[offset + 6] & 0xff) << 8 | (long) (bytes[offset + 7] & 0xff) << 0;
	}

	/**
	 * Extracts a 32 bit value from a byte array.
	 *
	 * @param bytes
	 *            the byte array
	 * @param offset
	 *            the offset to start reading the bytes from
	 * 
	 * @return the value expressed by the four bytes, MSB first
	 * 
	 * @throws IllegalArgumentException
	 *             if the byte array is null or too short to contain an entire int
	 */
	public static int bytesToInt(final byte[] bytes, final int offset) {

		if (null == bytes) {
			throw new IllegalArgumentException("input byte array is null");
		}
		if (bytes.length < offset + 4) {
			throw new IllegalArgumentException("byte array is too short or offset too large");
		}

		return (bytes[offset + 0] & 0xff) << (BITS_IN_A_BYTE * 3) | (bytes[offset + 1] & 0xff) << (BITS_IN_A_BYTE * 2)
				| (bytes[offset + 2] & 0xff) << (BITS_IN_A_BYTE) | (bytes[offset + 3] & 0xff) << 0;
	}

	/**
	 * Check if a byte array starts with the specified subarray.
	 *
	 * @param buffer
	 *            the buffer to check
	 * @param valuesToFind
	 *            the bytes to look for at the start of the buffer
	 * 
	 * @return true if the buffer starts with the valuesToFind
	 */
	public static boolean startsWith(final byte[] buffer, final byte[] valuesToFind) {
		if (buffer.length < valuesToFind.length) {
			return false;
		}
		int pos = 0;
		for (final byte b : valuesToFind) {
			if (buffer[pos++] != b) {
				return false;
			}
		}
		return true;
	}

	/** Compresses the bytes with GZIP; returns the input unchanged if compression fails or does not shrink it. */
	public static byte[] gzipCompress(final byte[] inbytes) {
		byte[] outbytes = null;
		try(final InputStream is = new ByteArrayInputStream(inbytes)) {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				 GZIPOutputStream os = new GZIPOutputStream(bos, 1024)) {
				final byte[] buffer = new byte[1024];
				int len = is.read(buffer);
				while (len != -1) {
					os.write(buffer, 0, len);
					len = is.read(buffer);
				}
				os.finish();
				outbytes = bos.toByteArray();
			}
		} catch (final IOException e) {
			//swallow
		}
		if (outbytes != null && (outbytes.length < inbytes.length)) {
			return outbytes;
		}
		return inbytes;
	}

	/**
	 * Decompresses GZIP data; input without a GZIP header, that fails to decompress or that would
	 * exceed {@link #MAX_DECOMPRESSED_SIZE} is returned unchanged.
	 */
	public static byte[] gzipDecompress(final byte[] inbytes) {
		if (startsWith(inbytes, GZIP_HEADER)) {
			try (final GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(inbytes));
				final ByteArrayOutputStream os = new ByteArrayOutputStream(1024)) {
				final byte[] buffer = new byte[1024];
				int len = is.read(buffer);
				while (len != -1) {
					os.write(buffer, 0, len);
					if (os.size() > MAX_DECOMPRESSED_SIZE) {
						throw new IOException("decompressed data exceeds " + MAX_DECOMPRESSED_SIZE + " bytes");
					}
					len = is.read(buffer);
				}
				return os.toByteArray();
			}catch (final IOException e) {
				//swallow
			}
		}
		return inbytes;
	}
}
