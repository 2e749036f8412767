/*
 * Converts between X.509 certificates and PEM text. Parsing finds the first BEGIN/END CERTIFICATE
 * pair, decodes the Base64 between the markers and hands the DER bytes to the X.509 certificate
 * factory. Writing reverses this and wraps the Base64 in lines of 64 characters.
 */
package com.taldezo.iam.security.certificate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Base64;
import java.util.Optional;

/**
 * Reads and writes X.509 certificates in PEM format.
 */
public final class CertificateIO {

  private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
  private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
  /**
   * Example: a 1000-byte DER certificate gives 1336 Base64 characters, written as 20 full lines
   * and one line of 56.
   */
  private static final int LINE_LENGTH = 64;

  private CertificateIO() {
  }

  /**
   * Parses the first certificate of a PEM string. Line breaks within the Base64 payload may be missing
   * or replaced by spaces.
   *
   * @throws ParseException if the string has no BEGIN/END CERTIFICATE markers
   * @throws IllegalArgumentException if the payload is not Base64
   * @throws CertificateException if the payload is no X.509 certificate
   */
  public static X509Certificate certificateFromPemString(String pem) throws CertificateException, ParseException {
    int begin = pem.indexOf(BEGIN_CERTIFICATE);
    if (begin < 0) {
      throw new ParseException("No \"" + BEGIN_CERTIFICATE + "\" found in PEM string", 0);
    }
    int payloadStart = begin + BEGIN_CERTIFICATE.length();
    // END is searched only after BEGIN, so an END before it is ignored, and text after the first
    // END is never read.
    int end = pem.indexOf(END_CERTIFICATE, payloadStart);
    if (end < 0) {
      throw new ParseException("No \"" + END_CERTIFICATE + "\" found in PEM string", payloadStart);
    }
    // The MIME decoder skips characters outside the Base64 alphabet, which is why line breaks or
    // spaces in the payload do not matter.
    byte[] der = Base64.getMimeDecoder().decode(pem.substring(payloadStart, end));
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
  }

  /**
   * @return the certificate in PEM format (64 characters per line), or empty if it cannot be encoded
   */
  public static Optional<String> asPemEncodedString(X509Certificate certificate) {
    try {
      String payload = Base64.getMimeEncoder(LINE_LENGTH, "\n".getBytes(StandardCharsets.US_ASCII))
          .encodeToString(certificate.getEncoded());
      // The MIME encoder adds no separator after its last line, so the newline before END is
      // needed.
      return Optional.of(BEGIN_CERTIFICATE + "\n" + payload + "\n" + END_CERTIFICATE + "\n");
    } catch (CertificateEncodingException e) {
      return Optional.empty();
    }
  }
}
