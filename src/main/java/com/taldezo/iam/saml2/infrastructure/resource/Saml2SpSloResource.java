/*
 * JAX-RS endpoints under /sp/slo that drive SAML single logout for this service provider. A GET or
 * POST to metaAlias/{metaAlias} must carry exactly one non-blank message. A SAMLRequest goes to
 * the IdP-initiated logout service, and a SAMLResponse goes to the SP-initiated logout service.
 * /init starts an SP-initiated logout after storing the UI resume URI, which the SAMLResponse
 * branch later reads back. /continue resumes an IdP-initiated logout. Each service is fetched from
 * its Provider on every call, and each reply is either a 302 redirect or a bare status copied from
 * the response in Saml2RequestThreadContext.
 */
package com.taldezo.iam.saml2.infrastructure.resource;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.service.sp.Saml2SpInitiatedSloService;
import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpInitiatedSloId;
import com.taldezo.iam.saml2.infrastructure.service.sp.logout.Saml2IdpInitiatedSloServiceImpl;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.FormParam;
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
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Path("/sp/slo")
public final class Saml2SpSloResource {

	private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SpSloResource.class);

	private final Provider<Saml2IdpInitiatedSloServiceImpl> idpInitiatedSloService;
	private final Provider<Saml2SpInitiatedSloService> spInitiatedSloService;

	@Inject
	Saml2SpSloResource(Provider<Saml2IdpInitiatedSloServiceImpl> idpInitiatedSloService, Provider<Saml2SpInitiatedSloService> spInitiatedSloService) {
		this.idpInitiatedSloService = idpInitiatedSloService;
		this.spInitiatedSloService = spInitiatedSloService;
	}

	@Path("metaAlias/{metaAlias}")
	@GET
	@Produces(MediaType.TEXT_HTML)
	@RequiresWritableSession
	public Response sloRequestByGet(
			@NotNull(message = "{metaAlias.notNull}") //
			@Size(min = 1, max = 100, message = "{metaAlias.size}") //
			@Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") //
			@PathParam("metaAlias") String metaAlias, //
			@QueryParam("SAMLRequest") String samlRequest, //
			@QueryParam("SAMLResponse") String samlResponse) {
		// Comparing the two blank checks rejects two cases at once: both blank, or both present.
		// For SAMLRequest="x" and SAMLResponse="", the sides are true and false, so the request
		// passes. When both are set, both sides are true and a ViolationException follows.
		if (StringUtils.isNotBlank(samlRequest) == StringUtils.isNotBlank(samlResponse)) {
			throw new ViolationException("Request must contain either a SAMLRequest or a SAMLResponse");
		}
		// Once one of the two is known to be non-blank, a non-blank SAMLRequest means the IdP
		// started the logout. Otherwise the message is the IdP's answer to a logout this SP
		// started.
		if (StringUtils.isNotBlank(samlRequest)) {
			return handleIdpInitiatedSloRequest();
		}
		return handleSpInitiatedSloResponse();
	}

	@Path("metaAlias/{metaAlias}")
	@POST
	@Produces(MediaType.TEXT_HTML)
	public Response sloRequestByPost(
			@NotNull(message = "{metaAlias.notNull}") //
			@Size(min = 1, max = 100, message = "{metaAlias.size}") //
			@Pattern(regexp = "[a-zA-Z0-9][a-zA-Z0-9-_.]{1,99}", message = "{metaAlias.pattern}") //
			@PathParam("metaAlias") String metaAlias, //
			@FormParam("SAMLRequest") String samlRequest, //
			@FormParam("SAMLResponse") String samlResponse) {
		// This is the same exactly-one check as the GET variant, applied to form fields; it also
		// throws when both fields are filled.
		if (StringUtils.isNotBlank(samlRequest) == StringUtils.isNotBlank(samlResponse)) {
			throw new ViolationException("Request contained neither SAMLRequest nor SAMLResponse");
		}
		if (StringUtils.isNotBlank(samlRequest)) {
			return handleIdpInitiatedSloRequest();
		}
		return handleSpInitiatedSloResponse();
	}

	@Path("continue")
	@GET
	@Produces(MediaType.TEXT_HTML)
	@RequiresWritableSession
	public Response continueIdpInitiatedSlo(
			@NotNull(message = "{id.notNull}") //
			@Size(min = 1, max = 50, message = "{id.size}") //
			@QueryParam("id") String unverifiedSloId) {

		// The id is passed on as received from the query string. Any verification of it happens
		// inside the service.
		idpInitiatedSloService.get().continueIdpInitiatedSlo(unverifiedSloId);

		// The reply carries only the status of the thread-context response after the service call.
		// No body or headers are copied from it.
		return responseFromLibrary();
	}

	@Path("init")
	@GET
	@Produces(MediaType.TEXT_HTML)
	@RequiresWritableSession
	public Response init(
			@NotNull(message = "{id.notNull}") //
			@Size(min = 1, max = 50, message = "{id.size}") //
			@QueryParam("id") String id,
			@NotNull(message = "{location.notNull}") //
			@Size(min = 1, max = 2048, message = "{location.size}") //
			@QueryParam("Location") String uiLogoutResumeUriParameter) {

		// The id is parsed first, so if parsing throws, the resume URI is never validated or
		// stored.
		Saml2SpInitiatedSloId saml2SpInitiatedSloId = Saml2SpInitiatedSloId.parseSpInitiatedSloId(id);
		// The URI stored here is what retrieveAndValidateUiLogoutResumeUri reads back when the
		// IdP's SAMLResponse later arrives at metaAlias. It must be in place before the logout is
		// started.
		URI uiLogoutResumeUri = spInitiatedSloService.get().validateAndStoreUiLogoutResumeUri(uiLogoutResumeUriParameter);

		// An empty Optional makes mapToResponse fall back to the thread-context status instead of
		// a redirect.
		Optional<URI> redirectUri = spInitiatedSloService.get().startSpInitiatedSlo(saml2SpInitiatedSloId, uiLogoutResumeUri);

		return mapToResponse(redirectUri);
	}

	private Response handleIdpInitiatedSloRequest() {
		// A 302 is sent to whatever URI the IdP-initiated service returns, and the target is
		// logged in ASCII form.
		URI redirectUri = idpInitiatedSloService.get().processIdpInitiatedSlo();
		LOG.info("Redirecting to UI: " + redirectUri.toASCIIString());
		return Response.status(Response.Status.FOUND).header(HttpHeaders.LOCATION, redirectUri).build();
	}

	private Response handleSpInitiatedSloResponse() {
		// The resume URI is read before the logout response is processed. The same URI then
		// becomes the Location of the 302.
		URI uiLogoutResumeUri = spInitiatedSloService.get().retrieveAndValidateUiLogoutResumeUri();

		spInitiatedSloService.get().processSpInitiatedLogoutResponse(uiLogoutResumeUri);

		return Response.status(Response.Status.FOUND).header(HttpHeaders.LOCATION, uiLogoutResumeUri).build();
	}

	private Response mapToResponse(Optional<URI> redirectUri) {
		if (redirectUri.isPresent()) {
			return Response.status(Response.Status.FOUND).header(HttpHeaders.LOCATION, redirectUri.get()).build();
		}

		return responseFromLibrary();
	}

	/**
	 * Builds an empty response whose status comes from Saml2RequestThreadContext, used where no
	 * redirect URI is available.
	 */
	private Response responseFromLibrary() {
		return Response.status(Saml2RequestThreadContext.getResponse().getStatus()).build();
	}
}
