/*
 * Turns an HTTP Basic Authorization header into a CredentialInfo. extract first parses username
 * and password with the configured charset, then runs the username through the
 * UsernameTransformationManager built from the given transformers. The returned CredentialInfo
 * holds the transformed credential plus the name as sent, so callers can report both. Any parse or
 * transformation failure becomes a CredentialExtractorException, which the workflow above turns
 * into a credential-not-extractable response.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.domain.service.credential.HttpBasicAuthExtractor;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.impl.authen.credential.UserPasswordCredentialImpl;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

public class BasicAuthCredentialExtractor implements CredentialExtractor {

	private final Charset charset;
	private final UsernameTransformationManager usernameTransformerManager;

	/**
	 *
	 * @param charset for parsing the basic auth header
	 * @param usernameTransformers the usernameTransformerManager for transforming the user name extracted from the basic
	 *                             auth header
	 */
	public BasicAuthCredentialExtractor(Charset charset, List<UsernameTransformer> usernameTransformers) {
		// Guava's checkNotNull throws a NullPointerException for a null charset or transformer
		// list, so a misconfigured extractor fails at construction rather than per request.
		this.charset = Preconditions.checkNotNull(charset);
		this.usernameTransformerManager =
				new UsernameTransformationManager(Preconditions.checkNotNull(usernameTransformers));
	}

	@Override
	public CredentialInfo extract(final HttpServletRequest request) throws CredentialExtractorException {
		UserPasswordCredential extractedUserPasswordCredential = extractUsernamePasswordCredentials(request);
		// The name is captured before transformation, because CredentialInfo must report what the
		// client actually sent.
		String providedUsername = extractedUserPasswordCredential.getUserName();

		// Transform username
		UserPasswordCredential finalCredential = transformUsernameOfCredential(extractedUserPasswordCredential);

		return new CredentialInfo(finalCredential, providedUsername);
	}

	private UserPasswordCredential extractUsernamePasswordCredentials(HttpServletRequest request) throws CredentialExtractorException {
		// An absent header is passed as an empty Optional rather than null, and the charset
		// decides how the decoded credentials become text.
		Optional<HttpBasicAuthExtractor.BasicAuthHeader> header = HttpBasicAuthExtractor.extractBasicAuthHeader(Optional.ofNullable(request.getHeader("Authorization")), charset);

		// An empty parse result fails the whole extraction.
		if (header.isEmpty()) {
			// TODO: log error and response
			throw new CredentialExtractorException("Extracting Basic Auth header failed.");
		} else {
			return new UserPasswordCredentialImpl(header.get().username().getValue(), header.get().password().getValue());
		}
	}

	/**
	 * Transform username and return new UserPasswordCredentialImpl object with the transformed user name.
	 */
	private UserPasswordCredential transformUsernameOfCredential(UserPasswordCredential extractedUserPasswordCredential)
			throws CredentialExtractorException {
		try {
			// Only the username is transformed, and the password is copied unchanged into a new
			// credential. NotUniqueException and NotFoundException from the lookup are rethrown as
			// CredentialExtractorException with the original as cause.
			String username = usernameTransformerManager.transformProvidedUsername(
					extractedUserPasswordCredential.getUserName());
			return new UserPasswordCredentialImpl(username, extractedUserPasswordCredential.getPassword());
		} catch (NotUniqueException | NotFoundException e) {
			throw new CredentialExtractorException("Failed to transform the username.", e);
		}
	}
}
