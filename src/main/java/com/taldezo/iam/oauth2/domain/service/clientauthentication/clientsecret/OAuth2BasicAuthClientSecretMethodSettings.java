/*
 * Holds the charset used to decode the Basic Authorization header.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import java.nio.charset.Charset;

public record OAuth2BasicAuthClientSecretMethodSettings(Charset charset) {
}
