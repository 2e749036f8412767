/*
 * Exposes the signed-in user's mTAN tokens under /my/tokens/mtan and lets the user list them,
 * relabel one, and change a token's phone number. A number change takes two requests. The start
 * request validates the new number, asks the service to begin the change, and returns the
 * resulting context JWT. The verify request sends that JWT back with an OTP, and the change is
 * applied only if the service accepts both. Every method gets the service and the user id from
 * providers when it is called, and logs its outcome through the helpdesk logger with a token
 * description looked up fresh each time.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import static com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp.unverifiedOtp;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.MtanChoiceToken;
import com.taldezo.iam.login.application.service.mtan.MtanSelfManagementService;
import com.taldezo.iam.login.application.service.mtan.MtanSelfManagementService.MtanItemUpdate;
import com.taldezo.iam.login.application.service.mtan.MtanSelfManagementService.MtanNumberChange;
import com.taldezo.iam.login.application.service.mtan.MtanSelfManagementService.MtanNumberChangeVerification;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyMtanTokenDataCollectionDocument;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyMtanTokenDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyMtanTokenNumberChangeDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.logger.ProtectedHelpdeskLogger;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.mtan.MtanNumberChangeRequest;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.mtan.MtanNumberChangeVerificationRequest;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.mtan.MtanTokenDataUpdateRequest;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyMtanTokenData;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyMtanTokenNumberChangeData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;
import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

import org.apache.commons.lang3.StringUtils;

/**
 * Final JAX-RS resource whose four endpoints are all marked deprecated and are each documented as
 * replaced by a protected self-service flow.
 */
@Path("/my/tokens/mtan")
public final class UserMtanSelfServiceResource {

	private final ProtectedHelpdeskLogger helpdeskLogger;
	/**
	 * A provider rather than an instance, so service() fetches the service anew on every call
	 * instead of holding one for the resource's lifetime.
	 */
	private final Provider<MtanSelfManagementService> service;
	/**
	 * Read through userId() on each call, so every operation is scoped to the identity
	 * authenticated for the current request.
	 */
	private final Provider<PrincipalInfo> principalInfo;
	/**
	 * Converts each MtanChoiceToken into the MyMtanTokenData that the list and update endpoints
	 * return.
	 */
	private final MapperFacade mapper;
	/**
	 * Turns validation errors other than a lone not-found into the error response of the
	 * start-number-change endpoint.
	 */
	private final ValidationToErrorMapper errorMapper;

	@Inject
	public UserMtanSelfServiceResource(ProtectedHelpdeskLogger helpdeskLogger, Provider<MtanSelfManagementService> service,
			Provider<PrincipalInfo> principalInfo, MapperFacade mapper, ValidationToErrorMapper errorMapper) {
		this.helpdeskLogger = helpdeskLogger;
		this.service = service;
		this.principalInfo = principalInfo;
		this.mapper = mapper;
		this.errorMapper = errorMapper;
	}

	/**
	 * Lists the tokens and is the only endpoint here that also carries RequiresWritableSession.
	 */
	@GET
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Deprecated
	@RequiresWritableSession
	@Operation(summary = "List tokens", tags = "SMS/mTAN",
	    description = """
            > [!caution]
            > This endpoint is deprecated and replaced by the protected self-service flow functionality. See
            <tt>/protected/self-service/mtan/tokens</tt>.
            <p>Fetching all mTAN tokens that the user has.</p>
            <div class="iam-resource-return">All mTAN tokens belonging to the user.</div>""")
	@ApiResponses({@ApiResponse(responseCode = "200", description = "Retrieved available mTAN tokens.",
	    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = MyMtanTokenDataCollectionDocument.class)),
	        @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MyMtanTokenDataCollectionDocument.class))}),
	    @ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
	public Response listMtanTokens() {
		// A user with no tokens gets an empty collection document and still receives 200.
		List<MtanChoiceToken> mtanTokens = service().getMtanTokens(userId());
		CollectionDocument<MyMtanTokenData> document = new CollectionDocument<>();
		// Each token becomes one resource object whose id is the token id and whose attributes
		// come from the mapper.
		mtanTokens.forEach(token -> document.add(toResourceObject(token).build()));
		return Response.ok(document).build();
	}

	/**
	 * Changes only the label; the phone number goes through the two-step number change instead.
	 */
	@Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Deprecated
	@PATCH
	@Path("/{mtanId}")
	@Operation(summary = "Update token data", tags = "SMS/mTAN",
	    description = """
            > [!caution]
            > This endpoint is deprecated and replaced by the protected self-service flow functionality. See
            <tt>/protected/self-service/mtan/token/edit</tt>.
            <p>Updates mTAN token meta data. To change the phone number, use POST on '/start-number-change'.</p>
            <div class="iam-resource-return">The updated mTAN token.</div>""")
	@ApiResponses({@ApiResponse(responseCode = "200", description = "If the update was successful.",
	    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = MyMtanTokenDataResourceDocument.class)),
	        @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MyMtanTokenDataResourceDocument.class))}),
	    @ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
	public Response updateMtanToken(
	    @Parameter(description = "The ID of the mTAN token.") @PathParam("mtanId") String mtanId,
	    @Parameter(description = "The payload of the update.") @NotNull @Valid RequestDocument<MtanTokenDataUpdateRequest> requestDocument) {
		// Only the label is taken from these attributes, and the mtanId from the path is passed to
		// the service unchecked.
		MtanTokenDataUpdateRequest attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(requestDocument);
		MtanItemUpdate item = MtanItemUpdate.builder().userId(userId()).mtanTokenId(mtanId).label(attributes.getLabel()).build();
		MtanChoiceToken updatedItem = service().updateMtanTokenData(item);

		// toDescription runs after the update and reloads all tokens, so the logged description is
		// the token's current one.
		helpdeskLogger.log("The label of the user's phone number %s was updated.", toDescription(mtanId));

		// Answers with a single-resource document built from the token that the service returned,
		// not from the request.
		return Response.status(Status.OK).entity(toResourceObject(updatedItem).document()).build();
	}

	/**
	 * Accepts plain JSON only, unlike the PATCH endpoint, which also takes JSON:API documents.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Deprecated
	@Path("/{mtanId}/start-number-change")
	@Operation(summary = "Initiate number change", tags = "SMS/mTAN",
	    description = """
            > [!caution]
            > This endpoint is deprecated and replaced by the protected self-service flow functionality. See
            <tt>/protected/self-service/mtan/token/edit</tt>.
            <p>Initiates a phone number change for an mTAN token.</p>
            <p>If the server responds with 200 OK, an OTP is sent to the user's existing number.
            The OTP together with the context that is returned within the response must be
            sent when calling '/verify-number-change' in order for the change to become effective.</p>
            <div class="iam-resource-return">The response of the change.</div>""")
	@ApiResponses({@ApiResponse(responseCode = "200", description = "If the change was initiated and an OTP was sent to verify the change.",
	    content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = MyMtanTokenNumberChangeDataResourceDocument.class)),
	        @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MyMtanTokenNumberChangeDataResourceDocument.class))}),
	    @ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "404", description = "If the mTAN token with the given ID does not exist.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "409", description = "The phone number conflicts with an existing number.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
	public Response startMtanNumberChange(
	    @Parameter(description = "The ID of the mTAN token that is about to change the phone number.") @PathParam("mtanId") String mtanId,
	    @Parameter(description = "The payload of the phone number change.") @NotNull @Valid MtanNumberChangeRequest changeRequest) {
		// Only space characters are stripped, so "+41 79 123" becomes "+4179123" while dashes or
		// tabs stay and are left for validation.
		MtanNumberChange numberChange = MtanNumberChange.builder().mtanId(mtanId).userId(userId())
		    .newPhoneNumber(StringUtils.remove(changeRequest.getNewPhoneNumber(), ' ')).build();

		// Validation runs first so that nothing is started for an unknown token or an invalid
		// number.
		ValidationResult validation = service().validate(numberChange);

		if (!validation.isValid()) {
			// A 404 is returned only when not-found is the sole error; a not-found error alongside
			// others goes through the error mapper.
			if (hasOnlyNotFoundError(validation)) {
				helpdeskLogger.log("Failed to change the user's phone number. The mTAN token with the given ID '%s' does not exist.", mtanId);
				return ErrorResponse.notFound().build().toResponse();
			}
			// This message is used for every other kind of validation error, not just a malformed
			// number.
			helpdeskLogger.log("The new phone number for %s is invalid.", toDescription(mtanId));
			return errorMapper.mapToResponse(validation.getErrors());
		}

		// Starts the change; the returned context carries the JWT that the verify request must
		// send back.
		ExternalizationContext context = service().startPhoneNumberChange(numberChange);

		helpdeskLogger.log("A number change for number %s has been requested. An OTP has been sent and must be verified before the change becomes effective.",
		    toDescription(mtanId));
		// The resource id is the path's mtanId, and the data holds only the context JWT.
		var document = ResourceObject.builder(mtanId, new MyMtanTokenNumberChangeData(context.getJwt())).document();
		return Response.ok().entity(document).build();
	}

	/**
	 * True only for exactly one error of type NOT_FOUND; an empty error list or two errors of any
	 * types give false.
	 */
	private static boolean hasOnlyNotFoundError(ValidationResult result) {
		return result.getErrors().size() == 1 && result.getErrors().getFirst().getType().equals(GenericError.NOT_FOUND);
	}

	/**
	 * Second step of the number change, fed by the JWT that start-number-change returned.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	@Deprecated
	@Path("/{mtanId}/verify-number-change")
	@Operation(summary = "Verify number change", tags = "SMS/mTAN",
	    description = """
            > [!caution]
            > This endpoint is deprecated and replaced by the protected self-service flow functionality. See
            <tt>/protected/self-service/approval/mtan/otp/check</tt>.
            <p>Verifies the mTAN number change.</p>
            <p>Verification is based on the OTP and the context received from '/start-number-change'.
            The phone number only gets changed if the verification of the context and the OTP was successful.</p>
            <div class="iam-resource-return">information whether the change was successful.</div>""")
	@ApiResponses({@ApiResponse(responseCode = "200", description = "The verification was successful and the phone number was changed."),
	    @ApiResponse(responseCode = "400", description = "The verification failed and the phone number was not changed.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "401", description = "Invalid or missing authentication.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
	    @ApiResponse(responseCode = "403", description = "Access to the requested service is forbidden. Authentication will not help.",
	        content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
	            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
	public Response verifyMtanNumberChange(
	    @Parameter(description = "The ID of the mTAN token for which to verify the phone number change.") @PathParam("mtanId") String mtanId,
	    @Parameter(description = "Contains additional request parameters.") @NotNull @Valid MtanNumberChangeVerificationRequest request) {
		// The context is rebuilt from the JWT string the client sent, and the OTP is wrapped as
		// unverified so that the service decides whether it is valid.
		MtanNumberChangeVerification verification = MtanNumberChangeVerification.builder().mtanId(mtanId).userId(userId())
		    .inputOtp(unverifiedOtp(request.getOtp())).context(ExternalizationContext.builder().jwt(request.getContext()).build()).build();

		// Checking and applying are two separate service calls; the check must succeed before
		// applyPhoneNumberChange is reached.
		boolean validVerification = service().isValid(verification);
		if (!validVerification) {
			helpdeskLogger.log("Failed to change the user's phone number %s.", toDescription(mtanId));
			// Any failed verification yields a plain 400 without saying whether the OTP or the
			// context was rejected.
			return ErrorResponse.badRequest().build().toResponse();
		}

		service().applyPhoneNumberChange(verification);
		// Logged after applying, so the looked-up description is the token as it stands after the
		// change.
		helpdeskLogger.log("Successfully changed the user's phone number to %s.", toDescription(mtanId));
		// Success returns 200 with an empty body.
		return Response.ok().build();
	}

	/**
	 * Reloads all of the user's tokens and picks the first with a matching id; for an unknown id
	 * "x7" it returns "(no matching number found for ID x7)" instead of a quoted description.
	 */
	private String toDescription(String mtanId) {
		Optional<MtanChoiceToken> token = service().getMtanTokens(userId()).stream().filter(t -> t.getId().equals(mtanId)).findFirst();
		return token.isPresent() ? LogUtil.quote(token.get().getDesc()) : "(no matching number found for ID " + mtanId + ")";
	}

	/**
	 * Returns the builder so that callers can either build a collection entry or produce a
	 * standalone document.
	 */
	private ResourceObject.Builder<MyMtanTokenData> toResourceObject(MtanChoiceToken token) {
		return ResourceObject.builder(token.getId(), mapper.map(token, MyMtanTokenData.class));
	}

	/**
	 * Resolves the provider on each call, so no service instance is cached in the resource.
	 */
	private MtanSelfManagementService service() {
		return service.get();
	}

	/**
	 * The user id always comes from the authenticated identity, never from the request path or
	 * body.
	 */
	private UserId userId() {
		return principalInfo.get().tryGetAuthenticatedIdentity().id();
	}
}
