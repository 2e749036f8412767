/*
 * Computes, inside the tests, what a user's devices would: a P-256 key pair, fixed-width key
 * coordinates, the dynamic truncation of an HMAC and an 8-digit response to a QR-coded challenge.
 * The challenge response chains qrText, an HMAC and truncated.
 */
package com.taldezo.iam.testsupport;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/** What the tests' own devices do: an EC P-256 key, and the codes of OTP and Cronto devices. */
public final class Devices {

	private Devices() {
	}

	public static KeyPair ecKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			// secp256r1 is the standard name of P-256; the checked exception is wrapped, so
			// callers need no throws clause.
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An EC P-256 coordinate as 32 unsigned big-endian bytes. */
	public static byte[] coordinate(BigInteger value) {
		byte[] bytes = value.toByteArray();
		byte[] result = new byte[32];
		// toByteArray is signed and minimal: a 256-bit value gives 33 bytes and the sign byte is
		// skipped, while a 240-bit value gives 31 bytes, copied to index 1 behind a zero.
		System.arraycopy(bytes, Math.max(0, bytes.length - 32), result, Math.max(0, 32 - bytes.length), Math.min(32, bytes.length));
		return result;
	}

	/** RFC 4226 dynamic truncation of an HMAC. */
	public static int truncated(byte[] hash) {
		// The low four bits of the last byte pick an offset from 0 to 15; the four bytes there
		// form a big-endian int with its sign bit cleared, so a last byte of 0x5a reads bytes 10
		// to 13.
		int offset = hash[hash.length - 1] & 0x0f;
		return ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
	}

	/**
	 * The code that a Cronto device with the given user key shows for the cryptogram (a base64 picture) with the given
	 * feedback: the crontosign stand-in's cryptogram is a QR code of the challenge data in hex, and the code is the
	 * 8-digit HMAC-SHA256 of the data and the feedback under the user key.
	 */
	public static String crontoCode(String cryptogram, byte[] userKey, String feedback) throws Exception {
		String hex = qrText(cryptogram);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(userKey, "HmacSHA256"));
		mac.update(HexFormat.of().parseHex(hex));
		// The modulo keeps eight digits and %08d pads them, so 1234567 becomes 01234567.
		return String.format("%08d", truncated(mac.doFinal(feedback.getBytes(StandardCharsets.UTF_8))) % 100_000_000);
	}

	/** The text of a QR code in a base64 picture, as a device's camera reads it. */
	public static String qrText(String base64Picture) throws Exception {
		// The MIME decoder accepts line breaks in the base64, and PURE_BARCODE tells the reader
		// the image holds only the code.
		var picture = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64Picture)));
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(picture))),
				Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
	}
}
