/*
 * Optional settings for each code-grant variant: plain OAuth2, OpenID Connect and pushed
 * authorization requests.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ParSettings;

import java.util.Optional;

public interface OAuth2CodeGrantSettings {

    /**
     * Empty when plain OAuth2 code-grant parsing is not configured.
     */
    Optional<OAuth2CodeGrantRequestParserSettings> oauthRequestParserSettings();

    Optional<OpenIDConnectCodeGrantRequestParserSettings> oidcRequestParserSettings();

    Optional<OAuth2ParSettings> parSettings();

}
