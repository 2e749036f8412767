/*
 * Value type for a token issuer identifier that derives the OpenID Connect discovery URI from it.
 * An issuer string that is not a valid URI is logged and gives an empty result.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Value;

import static java.lang.String.format;
import static lombok.AccessLevel.PRIVATE;
import static org.apache.commons.lang3.Strings.CS;

@Value
@AllArgsConstructor(access = PRIVATE)
public class OAuth2TokenExchangeTokenIssuerId {
    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenExchangeTokenIssuerId.class);
    private static final String DISCOVERY_RESOURCE_PATH = ".well-known/openid-configuration";

    String issuerId;

    public static OAuth2TokenExchangeTokenIssuerId tokenIssuerId(String issuerId) {
        return new OAuth2TokenExchangeTokenIssuerId(issuerId);
    }

    public Optional<URI> deriveOpenIdConnectDiscoveryUri() {
        return toUri()
                .map(OAuth2TokenExchangeTokenIssuerId::ensureTrailingSlash)
                .map(uri -> uri.resolve(DISCOVERY_RESOURCE_PATH));
    }

    private Optional<URI> toUri() {
        try {
            return Optional.of(new URI(issuerId));
        } catch (URISyntaxException e) {
            LOG.info(format("Invalid issuerId %s. Should be a valid URI", LogUtil.logSafeQuote(issuerId)));
            return Optional.empty();
        }
    }

    private static URI ensureTrailingSlash(URI uri) {
        // removeEnd strips at most one trailing slash before one is appended, so a single-slash
        // ending stays the same.
        return URI.create(CS.removeEnd(uri.toASCIIString(), "/") + "/");
    }
}
