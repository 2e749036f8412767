/*
 * Maps algorithm URIs to constants and converts between a space-separated string and a list. One
 * static converter parses the string into constants; the other joins raw URI strings that the
 * first can read back.
 */
package com.taldezo.iam.openfedlib.saml2.common;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The XML signature algorithms that can be allowed for verifying SAML signatures.
 */
public enum SignatureAlgorithm {

    RSA_SHA512("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"),
    RSA_SHA384("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"),
    RSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
    RSA_SHA1("http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
    DSA_SHA1("http://www.w3.org/2000/09/xmldsig#dsa-sha1"),
    RSA_MD5("http://www.w3.org/2001/04/xmldsig-more#rsa-md5");

    /** Separates the algorithm URIs in the string form of a list. */
    private static final String SEPARATOR = " ";

    private final String uri;

    SignatureAlgorithm(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /**
     * @return the algorithms of the URIs in the string, in their order; unknown URIs are left out
     */
    public static List<SignatureAlgorithm> convertAllowedAlgosStringToList(String algorithms) {
        // A null, empty or whitespace-only string gives an empty list, never null.
        if (StringUtils.isBlank(algorithms)) {
            return List.of();
        }
        // StringUtils.split merges adjacent spaces, so runs of spaces produce no empty tokens.
        // Each token is matched case-sensitively against the URIs, and the filter drops the nulls
        // that mark misses. For example, "<rsa-sha256 URI> foo <rsa-sha1 URI>" yields [RSA_SHA256,
        // RSA_SHA1], and the result is unmodifiable.
        return Arrays.stream(StringUtils.split(algorithms, SEPARATOR))
                .map(u -> Arrays.stream(values()).filter(a -> a.uri.equals(u)).findFirst().orElse(null))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * @return the string form of the list of algorithm URIs, read by convertAllowedAlgosStringToList
     */
    public static String convertAllowedAlgosListToString(List<String> algorithmUris) {
        // Null input returns null, not an empty string. Entries are trimmed but not checked
        // against the known URIs, so an unknown one is kept here and dropped only when the string
        // is parsed.
        return algorithmUris == null ? null : algorithmUris.stream().map(String::trim).collect(Collectors.joining(SEPARATOR));
    }
}
