package com.taldezo.iam.oauth2.domain.model.logoutaction;

import java.net.URI;
import java.util.function.Supplier;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * The settings for a {@link com.taldezo.iam.oauth2.domain.model.client.OAuth2Client} for performing back-channel logout.
 *
 * @param backchannelLogoutUri            the back-channel logout URI of {@link com.taldezo.iam.oauth2.domain.model.client.OAuth2Client}
 * @param closeableHttpClientSupplier     the {@link CloseableHttpClient} of {@link com.taldezo.iam.oauth2.domain.model.client.OAuth2Client}
 */
public record BackchannelLogoutClientSettings(URI backchannelLogoutUri, Supplier<CloseableHttpClient> closeableHttpClientSupplier) {

}
