package com.taldezo.iam.common.domain.service.credential;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.domain.model.password.PasswordImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.nio.charset.Charset;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@SuppressWarnings("squid:S1192")
public final class HttpBasicAuthExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(HttpBasicAuthExtractor.class);

    private static final String BASIC_AUTH_SCHEME = "Basic";

    /**
     * Extracts {@link BasicAuthHeader} from Http Authorization header. It expects following format: "Basic base64(username:password)".
     *
     * @param authorizationHeaderValue Authorization header value
     * @param charset                  charset in which Base64 encoded String is encoded
     * @return {@link BasicAuthHeader} if found valid credentials, otherwise {@link Optional#empty()}
     */
    public static Optional<BasicAuthHeader> extractBasicAuthHeader(final Optional<String> authorizationHeaderValue, final Charset charset) {

        // The scheme match is case-sensitive and needs a space after it. "Basic <token>" passes,
        // while "basic <token>" or a bare "Basic" yields empty. Whitespace is trimmed both before
        // and after the scheme is removed.
        return authorizationHeaderValue.map(StringUtils::trimToNull)
                                       .filter(s -> s.startsWith(BASIC_AUTH_SCHEME + " "))
                                       .map(s -> Strings.CS.removeStart(s, BASIC_AUTH_SCHEME))
                                       .map(StringUtils::trimToNull)
                                       .flatMap(s -> decodeBasicAuthHeader(s, charset));
    }

    /**
     * Decodes given token into {@link BasicAuthHeader}. The token is expected to be Base64 encoded String in format <code>username:password</code>
     *
     * @param encoded Base64 encoded String
     * @return {@link BasicAuthHeader} if encoded string can be successfully decoded into 2 parts delimited by colon
     * (first part stands for username and second for password), otherwise {@link Optional#empty()}
     */
    public static Optional<BasicAuthHeader> decodeBasicAuthHeader(final String encoded, final Charset charset) {
        final Optional<String> decoded = safeDecodeBase64(encoded, charset);
        if (decoded.isEmpty()) {
            return Optional.empty();
        }

        // Splits at the first colon, so the password may contain colons but the username cannot:
        // "a:b:c" gives user "a" and password "b:c". Index 0 (an empty username) is rejected in
        // the same way as a missing colon.
        final int index = decoded.get().indexOf(':');
        if (index > 0) {
            final String username = decoded.get().substring(0, index);
            final String password = decoded.get().substring(index + 1);
            // An empty password counts as no credentials, so "user:" yields empty.
            if (password.isEmpty()) {
                LOG.debug("Empty basic auth password.");
                return Optional.empty();
            }

            return Optional.of(new BasicAuthHeader(ProvidedUsername.providedUsernameOf(username), PasswordImpl.passwordOf(password)));
        }

        return Optional.empty();
    }

    private static Optional<String> safeDecodeBase64(final String encoded, final Charset charset) {
        try {
            // Decoding failures arrive as IllegalArgumentException and become empty instead of
            // propagating. Only the exception message is logged, not the token.
            return Optional.of(new String(Base64Util.decode(encoded), charset));
        } catch (IllegalArgumentException e) {
            LOG.info("Unable to decode Basic Auth header: " + e.getMessage());
            return Optional.empty();
        }
    }

    private HttpBasicAuthExtractor() {
    }

    public record BasicAuthHeader(ProvidedUsername username, Password password) {

    }
}
