package com.taldezo.iam.core.misc.util.crypto;

import static org.apache.commons.lang3.StringUtils.isBlank;

import com.taldezo.iam.core.misc.util.airlock.AirlockEnvCookie;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.naming.InvalidNameException;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;

public final class CertUtils {

	private static final String PEM_IDENTIFIER = "-----BEGIN";
	private static final ELogger LOG = ELoggerFactory.getLogger(CertUtils.class);

	/**
	 * Dotted OID string of the qcStatements extension.
	 */
	public static final String QCSTATEMENTS = Extension.qCStatements.getId();

	private CertUtils() {
		// static methods only
	}

	/**
	 * Returns the first alternative subject name from the provided certificate.
	 *
	 * @param cert the X509 certificate to get the alternative subject name from.
	 * @return the first alternative subject name from the provided certificate, or null if not found.
	 * @throws CertificateParsingException if the alternative subject names cannot be decoded
	 * @throws IOException if a DER encoded value cannot be read
	 */
	public static String getFirstAlternativeSubjectName(X509Certificate cert) throws CertificateParsingException, IOException {
		// A null certificate throws here instead of returning null.
		Objects.requireNonNull(cert);
		Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
		if (altNames == null || altNames.isEmpty()) {
			return null;
		}
		// "First" follows the iteration order of the collection the certificate returns.
		List<?> first = altNames.iterator().next();
		return alternativeSubjectValueToString(first);
	}

	/**
	 * Returns all alternative subject names from the provided certificate.
	 *
	 * @param cert the X509 certificate to get the alternative subject names from.
	 * @return the alternative subject names from the provided certificate, or an empty list if none are found.
	 */
	public static List<String> getAlternativeSubjectNames(X509Certificate cert) {
		// Unlike getFirstAlternativeSubjectName, failures are only logged. A certificate parse
		// error yields an empty list, and entries that fail DER decoding are left out, so the
		// result can be shorter than the SAN list. Null entries can still be added when a DER
		// value holds no string.
		Collection<List<?>> altNames;
		try {
			altNames = cert.getSubjectAlternativeNames();
		} catch (CertificateParsingException e) {
			LOG.info("Failed to retrieve the alternative subject names from the certificate.");
			return Collections.emptyList();
		}

		if (altNames == null || altNames.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> result = new ArrayList<>(altNames.size());
		for (List<?> altName : altNames) {
			try {
				result.add(alternativeSubjectValueToString(altName));
			} catch (IOException e) {
				LOG.info("Failed to retrieve the alternative subject value: " + e.getMessage());
			}
		}

		return result;
	}

	private static String alternativeSubjectValueToString(List<?> first) throws IOException {
		Object val = valueOfAlternativeSubjectNameEntry(first);
		if (val == null) {
			return null;
		}

		if (val instanceof String) {
			return (String) val;
		}

		// Non-string name types arrive as DER-encoded byte arrays, so anything that is not a
		// String is cast to byte[].
		return convertDERToString((byte[]) val);
	}

	private static Object valueOfAlternativeSubjectNameEntry(List<?> alternativeSubjectEntry) {
		// Each SAN entry is a two-element list: index 0 is the Integer name type, index 1 is the
		// value.
		return alternativeSubjectEntry.get(1);
	}

	private static String convertDERToString(byte[] asnBytes) throws IOException {
		try (ASN1InputStream asnStream = new ASN1InputStream(asnBytes)) {
			// The cast assumes the DER value starts with a SEQUENCE, as an otherName does. Any
			// other top-level type throws ClassCastException.
			ASN1Sequence derSeq = (ASN1Sequence) asnStream.readObject();
			if (derSeq == null) {
				return null;
			}
			Enumeration<?> derObjects = derSeq.getObjects();
			while (derObjects.hasMoreElements()) {
				Object obj = derObjects.nextElement();

				if (obj instanceof ASN1TaggedObject) {
					ASN1TaggedObject tagged = (ASN1TaggedObject) obj;

					int iterateCount = 0;
					// Unwraps nested tags up to 100 levels and returns the first string found at
					// the bottom.
					while (iterateCount < 100) { // prevent infinite loops
						Object resultCandidate = tagged.getBaseObject();

						if (resultCandidate != null) {
							if (resultCandidate instanceof ASN1String) {
								return ((ASN1String) resultCandidate).getString();
							} else if (resultCandidate instanceof ASN1TaggedObject) {
								tagged = (ASN1TaggedObject) resultCandidate;
								iterateCount++;
								continue;
							} else {
								// Neither a string nor another tag, so this element is abandoned
								// and the next sequence element is tried.
								break;
							}
						}
					}
				}
			}
		}
		// Reached when no element of the sequence held a tagged string.
		return null;
	}

	/**
	 * Returns the given name string without a potentially present domain. If no '@' is found,
	 * the whole input is returned.
	 *
	 * @param name Name that shall be stripped of domain
	 * @return Name without domain
	 */
	public static String removeDomain(String name) {
		if (name == null) {
			return null;
		}

		// Cuts at the first '@': "a@b@c" gives "a" and "@x" gives "".
		int atPos = name.indexOf('@');
		if (atPos > -1) {
			return name.substring(0, atPos);
		} else {
			return name;
		}
	}

	/**
	 * Returns the value of an attribute inside an X.509 Distinguished Name (attribute name is not case sensitive)
	 * Supports Slash-Notation and comma notation
	 *
	 * @param fullDN        the full distinguished name to work with
	 * @param attributeName The name of the attribute to get the value for
	 * @return the value of the selected attribute or null if not found.
	 */
	public static String getAttributeValueFromDn(String fullDN, String attributeName) {
		if (fullDN == null || attributeName == null) {
			return null;
		}

		String delim;
		String orig = fullDN.trim();
		String searchAttr = attributeName.trim();

		// check for "/" notation
		if (orig.startsWith("/")) {
			delim = "/";
		} else {
			delim = ",";    //standard notation
		}

		// StringTokenizer drops empty tokens, so the leading '/' in slash notation produces no
		// empty first token.
		StringTokenizer st = new StringTokenizer(orig, delim);
		while (st.hasMoreTokens()) {
			String nameValue = st.nextToken().trim();
			int eqPos = nameValue.indexOf('=');
			if (eqPos > -1) {
				String attrName = nameValue.substring(0, eqPos).trim();
				// The first matching attribute wins, so "CN=a,CN=b" looked up with "cn" returns
				// "a". Spaces after '=' are kept: "CN= x" gives " x".
				if (attrName.equalsIgnoreCase(searchAttr)) {
					if (eqPos < nameValue.length()) {
						return nameValue.substring(eqPos + 1);
					}

					// Returned for a trailing "=", for example "CN=" gives "".
					return "";
				}
			}
		}

		return null;
	}

	/**
	 * Reads the X509 client certificate from the request. If found, it is returned, otherwise null.
	 *
	 * @param request the http servlet request to read the certificate from.
	 * @param cookiePrefix the prefix of the Airlock environment cookies. If blank, the certificate is read from the request attribute.
	 * @return the X509Certificate if present or null if not.
	 * @throws CertificateException if parsing the certificate fails.
	 * @see AirlockEnvCookie
	 */
	@Nullable
	public static X509Certificate extractClientCertificateFromRequest(HttpServletRequest request, @Nullable String cookiePrefix)
			throws CertificateException {
		Objects.requireNonNull(request, "http request null");
		// A blank prefix skips the environment cookies and reads the servlet attribute. Cookie
		// parse errors of both kinds surface as CertificateException.
		if (StringUtils.isNotBlank(cookiePrefix)) {
			try {
				return AirlockEnvCookie.getClientCertificate(request, cookiePrefix);
			} catch (CertificateException | ParseException e) {
				throw new CertificateException("Could not extract client certificate from environment cookies.", e);
			}
		}
		// no environment cookie used
		return extractClientCertificateFromRequest(request);
	}


	/**
	 * Reads the X509 client certificate from the request. If found, it is returned, otherwise null.
	 *
	 * @param request the http servlet request to read the certificate from.
	 * @return the X509Certificate if present or null if not.
	 */
	@Nullable
	public static X509Certificate extractClientCertificateFromRequest(HttpServletRequest request) {
		// Standard Jakarta Servlet attribute under which the container exposes the client
		// certificate chain.
		Object attribute = request.getAttribute("jakarta.servlet.request.X509Certificate");

		if (attribute instanceof X509Certificate) {
			return (X509Certificate) attribute;
		}

		// a list of certificates: the first certificate in it is returned
		if (attribute instanceof List<?>) {
			for (Object element : (List<?>) attribute) {
				if (element instanceof X509Certificate) {
					return (X509Certificate) element;
				}
			}
		}

		// jakarta.servlet.request.X509Certificate contains an array with the
		// client cert at position 0 (the other certs descend, root CA being the last).
		if (attribute instanceof X509Certificate[]) {
			X509Certificate[] chain = (X509Certificate[]) attribute;
			// An empty chain is treated as no certificate.
			if (chain.length > 0) {
				return chain[0];
			}
		}
		return null;
	}

	/**
	 * Returns a simple string containing the DNs of both the issuer and the client certificate.
	 *
	 * @param cert to fetch the DNs from.
	 * @return issuer and subject DN, or null if the certificate is null
	 */
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public static String getIssuerAndSubjectDnAsString(X509Certificate cert) {
		if (cert == null) {
			return null;
		}
		// Result shape: <issuer-dn>ISSUER</issuer-dn><subject-dn>SUBJECT</subject-dn>. Each DN is
		// in the RFC 2253 form returned by getName(), inserted as is.
		StringBuilder sb = new StringBuilder(200);
		sb.append("<issuer-dn>");
		sb.append(cert.getIssuerX500Principal().getName());
		sb.append("</issuer-dn>");
		sb.append("<subject-dn>");
		sb.append(cert.getSubjectX500Principal().getName());
		sb.append("</subject-dn>");
		return sb.toString();
	}

	/**
	 * Tries to generate an {@link X509Certificate} from a given String. The certificate
	 * must either be in PEM form or in binary form (BASE64 encoded DER).
	 *
	 * @param certString the String containing the certificate
	 * @return the generated certificate
	 * @throws CertificateException if certificate parsing fails
	 */
	public static X509Certificate getCertificateFromString(String certString) throws CertificateException {
		Objects.requireNonNull(certString, "certificate string must not be null");
		// get the bytes
		byte[] certBytes;
		// PEM is detected only when the string starts exactly with the marker. Leading whitespace
		// sends PEM text down the Base64 path, where parsing fails.
		if (certString.startsWith(PEM_IDENTIFIER)) {
			// PEM format
			LOG.debug("Reading PEM certificate");
			// CertificateFactory accepts PEM text directly, so the header and footer need not be
			// stripped.
			certBytes = certString.getBytes(StandardCharsets.US_ASCII);
		} else {
			// DER format
			LOG.debug("Reading binary DER certificate");
			// Invalid Base64 does not throw here. The bad bytes fail later in generateCertificate
			// as a CertificateException.
			certBytes = Base64.decodeBase64(certString);
		}
		// get the generator and parse the certificate
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Only the first certificate in the input is parsed.
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
	}

	/**
	 * Compares two X500Principals either written in slash notation (e.g. /CN=Manager/C=US./O=Boring Company)
	 * or in comma notation (e.g. C=US,CN=Manager,O=Boring Company).
	 *
	 * @param principal1 the first X500Principal
	 * @param principal2 the second X500Principal
	 * @return true if principal1 and principal2 contain the same parts, false otherwise.
	 */
	public static boolean multiFormatPrincipalEquals(String principal1, String principal2) throws InvalidNameException {
		// Blank input never compares equal, not even two blank values.
		if (isBlank(principal1) || isBlank(principal2)) {
			return false;
		}
		List<String> principal1Parsed = splitX500Principal(principal1);
		List<String> principal2Parsed = splitX500Principal(principal2);
		if (x500PrincipalEquals(principal1Parsed, principal2Parsed)) {
			return true;
		}

		// The second attempt allows slash and comma notation in opposite orders, so "/C=US/CN=M"
		// equals "CN=M,C=US". Apart from that reversal, the order must match exactly; this is not
		// a set comparison.
		Collections.reverse(principal1Parsed);
		return x500PrincipalEquals(principal1Parsed, principal2Parsed);
	}

	/**
	 * Split X500Principal by known separators, keeping unknown values together.
	 * Example:
	 * /DC=org/DC=apache/UID=ab=cd"
	 * results in
	 * <ul>
	 *     <li>DC=org</li>
	 *     <li>DC=apache</li>
	 *     <li>UID=ab=cd</li>
	 * </ul>
	 *
	 * @param principal to split
	 * @return list of found org values
	 */
	private static List<String> splitX500Principal(String principal) {
		// Throws on null or empty. The public caller has already rejected blank values.
		Validate.notEmpty(principal);
		char splitChar;
		if (principal.trim().startsWith("/")) {
			splitChar = '/';
		} else {
			splitChar = ',';
		}

		// Empty tokens from doubled or trailing separators are kept here and skipped below.
		String[] splittedItems = StringUtils.splitPreserveAllTokens(principal, splitChar);
		List<String> res1 = new ArrayList<>(splittedItems.length);
		for (String splitItem : splittedItems) {
			if (isBlank(splitItem)) {
				continue;
			}
			// A segment without '=' belongs to the previous value, so "/O=A/B/CN=x" gives "O=A/B"
			// and "CN=x". A leading segment without '=' is kept on its own.
			if (splitItem.indexOf('=') == -1 && ! res1.isEmpty()) {
				// if it does not contain an =, join it
				int lastIndex = res1.size() - 1;
				res1.set(lastIndex, res1.get(lastIndex) + splitChar + splitItem);
			} else {
				res1.add(splitItem);
			}
		}

		List<String> res2 = new ArrayList<>(res1.size());
		for (String s : res1) {
			// Each part is canonicalized separately, so case and spacing differences do not affect
			// equality. A malformed part throws IllegalArgumentException.
			res2.add(new X500Principal(s).getName(X500Principal.CANONICAL));
		}
		return res2;
	}

	private static boolean x500PrincipalEquals(List<String> principal1Parsed, List<String> principal2Parsed) {
		return principal1Parsed.equals(principal2Parsed);
	}
}
