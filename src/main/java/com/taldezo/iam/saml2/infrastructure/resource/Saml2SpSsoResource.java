/*
 * JAX-RS endpoints under /sp/sso for SAML single sign-on on the service provider side. /init
 * parses the SSO id, asks the SP-initiated SSO service to create an authentication request, and
 * answers with the status of the thread-context response. GET and POST on metaAlias/{metaAlias}
 * both hand over to the assertion consumer service and redirect with 302 to the URI it returns.
 * Services are fetched from their Providers on each call. Only the GET handlers carry
 * @RequiresWritableSession.
 */
package com.taldezo.iam.saml2.infrastructure.resource;

import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.service.sp.Saml2SpAssertionConsumerService;
import com.taldezo.iam.saml2.application.service.sp.Saml2SpInitiatedSsoService;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoId;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;

@Path("/sp/sso")
public final class Saml2SpSsoResource {

	private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SpSsoResource.class);

	private final Provider<Saml2SpInitiatedSsoService> spInitiatedSsoService;
	private final Provider<Saml2SpAssertionConsumerService> acsService;

	@Inject
	Saml2SpSsoResource(Provider<Saml2SpInitiatedSsoService> spInitiatedSsoService, Provider<Saml2SpAssertionConsumerService> acsService) {
		this.spInitiatedSsoService = spInitiatedSsoService;
		this.acsService = acsService;
	}

	/**
	 * The GET and POST variants differ only in HTTP method and the writable-session annotation.
	 * Both end in handleSsoRequest.
	 */
	@Path("metaAlias/{metaAlias}")
	@GET
	@Produces(MediaType.TEXT_HTML)
	@RequiresWritableSession
	public Response ssoRequestByGet(
			@NotNull(message = "{metaAlias.notNull}") //
			@Size(min = 1, max = 100, message = "{metaAlias.size}") //
			@Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") //
			@PathParam("metaAlias") String metaAlias) {
		return handleSsoRequest();
	}

	@Path("metaAlias/{metaAlias}")
	@POST
	@Produces(MediaType.TEXT_HTML)
	public Response ssoRequestByPost(
			@NotNull(message = "{metaAlias.notNull}") //
			@Size(min = 1, max = 100, message = "{metaAlias.size}") //
			@Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") //
			@PathParam("metaAlias") String metaAlias) {
		return handleSsoRequest();
	}

	/**
	 * The assertion consumer service's result decides the redirect target. The URI is logged in
	 * ASCII form before the 302 is built.
	 */
	private Response handleSsoRequest() {
		URI redirectUri = acsService.get().consumeAssertion();
		LOG.info("Redirecting to UI: " + redirectUri.toASCIIString());

		return Response.status(Response.Status.FOUND).header(HttpHeaders.LOCATION, redirectUri).build();
	}

	@Path("init")
	@GET
	@RequiresWritableSession
	public Response ssoInit(
			@NotNull(message = "{id.notNull}") //
			@Size(min = 1, max = 50, message = "{id.size}") //
			@QueryParam("id") String ssoId) {
		// If the id does not parse, the exception is thrown before any authentication request is
		// created.
		spInitiatedSsoService.get().createAuthnRequest(Saml2SpInitiatedSsoId.parseSpInitiatedSsoId(ssoId));

		// Only the status of the thread-context response is copied, so this reply has no body or
		// headers of its own.
		return Response.status(Saml2RequestThreadContext.getResponse().getStatus()).build();
	}
}
