/*
 * Builds an extractor that reads two credentials from one request and merges them. It takes the
 * client certificate through a ClientCertificateExtractor and the bearer token through an
 * AuthorizationBearerCredentialExtractor, then checks both credential types. The result is a
 * single CertificateTokenCredentialImpl carrying both. The certificate extraction runs first, and
 * its provided username and subject DN are the ones kept in the result.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.infrastructure.credential.AuthorizationBearerCredentialExtractor;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.authen.credential.CertificateCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.impl.authen.credential.CertificateTokenCredentialImpl;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationContextField;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/*
 * Extracts a <client certificate credential, token credential> from the client certificate and the "Authorization" HTTP header.
 */
@Plugin(
		description = "Extracts a client certificate credential and an authorization bearer token. " +
				"The result will be a credential that is both a certificate and a token credential and therefore can be handled by authenticators handling either or both credential types."
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class CertificateTokenCredentialExtractorConfig implements OneShotTargetApplicationConfig.CredentialExtractorFactory {
	/**
	 * Captured by the returned lambda and passed to the ClientCertificateExtractor builder on
	 * every request; the all-args constructor and builder also allow setting it directly.
	 */
	@ConfigurationContextField
	private ConfigurationContext context;

	@Override
	public CredentialExtractor newExtractor(AirlockGatewayConfig wafConfig) {
		return (request) -> {
			// The certificate extractor is built anew for every request, and only the context is
			// set on its builder. If this extraction throws, the token is never read.
			CredentialInfo certCredentialInfo = PluginPropertyBuilderInitializer.pluginBuilder(ClientCertificateExtractor.ClientCertificateExtractorBuilder.class)
					.context(this.context)
					.build()
					.newExtractor(wafConfig)
					.extract(request);

			Credential certificateCredential = certCredentialInfo.getCredential();
			// The token result contributes only its credential; any other data it carries is
			// dropped.
			Credential tokenCredential = new AuthorizationBearerCredentialExtractor().extract(request).getCredential();

			// instanceof is false for null too, so a null credential from either extraction ends
			// in CredentialExtractorException rather than a NullPointerException in the casts
			// below.
			if (!(certificateCredential instanceof CertificateCredential)) {
				throw new CredentialExtractor.CredentialExtractorException("Invalid credential type as result of certificate credential extraction.");
			}

			// This check runs after the certificate check, so when both credentials are wrong only
			// the certificate message is reported.
			if (!(tokenCredential instanceof TokenCredential)) {
				throw new CredentialExtractor.CredentialExtractorException("Invalid credential type as result of token credential extraction.");
			}

			CertificateTokenCredentialImpl certificateTokenCredential = new CertificateTokenCredentialImpl(((CertificateCredential) certificateCredential).getCertificate(), ((TokenCredential) tokenCredential).getToken());

			// The username and subject DN come from the certificate extraction alone.
			return new CredentialInfo(certificateTokenCredential, certCredentialInfo.getProvidedUsername(), certCredentialInfo.getCertificateSubjectDn());
		};
	}

}
