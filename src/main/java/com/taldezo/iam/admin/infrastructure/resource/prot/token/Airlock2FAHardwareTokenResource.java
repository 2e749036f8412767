/*
 * Exposes the REST endpoints for listing, archiving and synchronizing Airlock 2FA hardware tokens,
 * each delegating to the hardware token service and translating its results into HTTP responses.
 * Listing first lets the filter validator turn the filter query parameters into either an error
 * response or a filter builder, then adds the clamped page offset and limit before searching and
 * mapping the tokens into a collection document. Archiving and synchronizing both receive an
 * Optional error from the service, where an empty Optional becomes 204 and each known error
 * constant is switched to a 403, 404 or 400 error response.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.token;

import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAHardwareTokenService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.Airlock2FAHardwareTokenDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.SynchronizeAirlock2FAHardwareTokenRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAHardwareTokenData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.base.infrastructure.validation.SanitizedPageParameter;
import com.taldezo.iam.base.infrastructure.validation.ValidPageParameter;
import com.taldezo.iam.factor.domain.model.airlock2fa.HardwareTokenArchiveError;
import com.taldezo.iam.factor.domain.model.airlock2fa.HardwareTokenSynchronizeError;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareTokenSynchronizationPasscodes;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenFilter;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;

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
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId.airlock2FAHardwareTokenId;
import static com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode.airlock2FAPasscode;

/**
 * Every endpoint of this class lives under this path, with the single-token operations adding the
 * token id as a further path segment.
 */
@Path("/tokens/airlock-2fa/hardware-tokens")
public class Airlock2FAHardwareTokenResource {

    /**
     * Held as a Provider so that each handler fetches the service with get() when the request is
     * handled, rather than keeping one instance for the life of this resource.
     */
    private final Provider<Airlock2FAHardwareTokenService> service;
    /**
     * Converts the domain tokens returned by the service into the JSON:API transfer document sent
     * as the list response.
     */
    private final RestMapper mapper;
    /**
     * Turns the raw filter query parameters into either an error response or a token filter
     * builder; the list endpoint depends on exactly one of the two being present.
     */
    private final Airlock2FAHardwareTokenFilterValidator validator;

    /**
     * Constructor
     *
     * @param service   Handles operations with Airlock 2FA hardware tokens
     * @param mapper    the RestMapper containing the necessary configuration for all resources.
     * @param validator the filter validator for hardware tokens.
     */
    @Inject
    public Airlock2FAHardwareTokenResource(Provider<Airlock2FAHardwareTokenService> service, RestMapper mapper,
            Airlock2FAHardwareTokenFilterValidator validator) {
        this.service = service;
        this.mapper = mapper;
        this.validator = validator;
    }

    // @formatter:off
    @ApiResponse(responseCode = "200", description = "Retrieved Airlock 2FA tokens.",
            content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = Airlock2FAHardwareTokenDataCollectionDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = Airlock2FAHardwareTokenDataCollectionDocument.class))
            }
    )
    @GET
    @Operation(tags = "Airlock 2FA",
            summary = "List hardware tokens",
            description = """
                         Retrieves all Airlock 2FA hardware tokens.
                         <ul>
                         <li><b>filter</b>: Restricts the set of tokens to those matching the filter criteria.""" +
                            " See <a href=\"#filtering\">Filtering</a>.\n" +
                  """
                         <p>
                         Supported filter parameters are:
                         <ul>
                         <li><tt>archived (boolean)</tt>: controls if only archived or non-archived tokens should be returned.</li>
                         <li><tt>assigned (boolean)</tt>: controls if only assigned or unassigned tokens should be returned.</li>
                         <li><tt>serialNumber (string)</tt>: filters the returned tokens by this serial number substring. At least 3 characters must be provided.</li>
                         </ul>
                         AND filtering is supported, OR filtering is currently not supported.
                         </p>
                         </li>
                         </ul>
                         <p>
                         Example:
                         <p>
                         <tt>GET /rest/tokens/airlock-2fa/hardware-tokens?filter=assigned==false&amp;filter=archived==false&amp;filter=serialNumber=@abc</tt>
                         retrieves all unarchived tokens that are not assigned to a user
                         and contain abc in their serial number.
                         </p>
                         </p>"""
        + "\n<div class=\"iam-resource-return\">A collection document with all Airlock 2FA hardware devices.</div>")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrieveHardwareTokens(@Parameter(description = "Restricts the set of tokens to those on the requested page.")
                                           @ValidPageParameter @BeanParam SanitizedPageParameter pageParameter,
                                           @Parameter(description="See above")
                                  @BeanParam DocumentedFilterParameter filterParameter) {
        // @formatter:on
        Airlock2FAHardwareTokenFilterValidator.TokenFilterValidationResult validationResult = validator.validate(filterParameter);
        // An invalid filter ends the request here with the validator's own response, so no search
        // is run and the page parameters are never read.
        if (validationResult.errorResponse().isPresent()) {
            return validationResult.errorResponse().get();
        }
        // This relies on the validator supplying a builder whenever it returns no error; if it
        // returned neither, orElseThrow would raise NoSuchElementException.
        Airlock2FAHardwareTokenFilter.Airlock2FAHardwareTokenFilterBuilder tokenFilter = validationResult.tokenFilterBuilder().orElseThrow();

        // A negative offset is raised to zero before it reaches the filter, so offset -5 becomes
        // 0, while 20 passes through unchanged.
        tokenFilter.offset(Integer.max(0, pageParameter.getOffset()));
        // The limit gets the same clamp, so -1 becomes 0; a non-negative limit is passed on as
        // given.
        tokenFilter.limit(Integer.max(0, pageParameter.getLimit()));

        // The filter is built only after paging has been added, so the search receives the
        // validated criteria together with the clamped offset and limit.
        List<Airlock2FAAdminHardwareToken> tokens = service.get().searchTokens(tokenFilter.build());

        // The matching tokens are mapped to the transfer type and returned as a 200 collection
        // document.
        return Response.ok(mapper.forEntities(tokens, Airlock2FAHardwareTokenData.class).toCollection()).build();
    }

    // @formatter:off
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The hardware token has been archived or was already archived."),
            @ApiResponse(responseCode = "403", description = "The hardware token is assigned to a different service within the organization.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            ),
            @ApiResponse(responseCode = "404", description = "The hardware token was not found.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )
    })
    @DELETE
    @Path("{tokenId}")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(tags = "Airlock 2FA",
            summary = "Archive hardware token",
            description = """
                         Archives an Airlock 2FA hardware token. All assignments to Airlock 2FA accounts are removed upon archiving.
                         Unlike unassignment, archiving results in a token that can no longer be assigned. It models a
                         lost or broken hardware token.
                         """
            + "<div class=\"iam-resource-return\">Empty response</div>")
    // @formatter:on
    public Response archiveHardwareToken(
            @Parameter(description = "The ID of the hardware token to be archived.")
            @PathParam("tokenId")
            String tokenId) {
        // The raw path segment is wrapped as a token id and handed straight to the service, which
        // reports the outcome as an Optional error rather than by throwing.
        Optional<HardwareTokenArchiveError> error = service.get().archiveToken(airlock2FAHardwareTokenId(tokenId));

        // An empty Optional means the service raised no error, so the client gets 204 with no
        // body.
        if (error.isEmpty()) {
            return Response.noContent().build();
        }

        // Each error constant the service may return is mapped to an HTTP error response here.
        return switch (error.get()) {
            // An unknown token id is answered with 404.
            case NOT_FOUND -> ErrorResponse.notFound().build().toResponse();
            // A token assigned to a different service is answered with 403.
            case ASSIGNED_TO_DIFFERENT_SERVICE -> ErrorResponse.forbidden().build().toResponse();
            // Any other constant of the error type is not mapped to a client error and instead
            // raises a FailureException naming that constant.
            default -> throw new FailureException("Unexpected error from service: " + error.get());
        };
    }

    // @formatter:off
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "The hardware token has been successfully synchronized."),
            @ApiResponse(responseCode = "400", description = """
                    The request was invalid, the specified token does not support <tt>PASSCODE</tt> or the token could
                    not be synchronized.
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            ),
            @ApiResponse(responseCode = "403",
                    description = "The hardware token is archived or assigned to a different service within the organization.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            ),
            @ApiResponse(responseCode = "404", description = "The hardware token was not found.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )
    })
    @POST
    @Path("{tokenId}/synchronize")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(tags = "Airlock 2FA",
            summary = "Sync hardware token",
            description = """
                         Synchronizes the given hardware token with the backend.
                         Synchronization becomes necessary if the clock drift between the hardware token and the backend becomes too large which
                         results in rejection of passcodes.
                         Under normal operation, small clock drifts are synchronized automatically upon successful usage.
                         <p>
                         The synchronization is only possible for hardware tokens that support the <tt>PASSCODE</tt> factor.
                         </p>
                         """
            + "<div class=\"iam-resource-return\">Empty response</div>")
    // @formatter:on
    public Response synchronizeHardwareToken(
            @Parameter(description = "The ID of the hardware token to be synchronized.")
            @PathParam("tokenId") String tokenId,

            @Parameter(description = "The request containing the two subsequent passcodes required for synchronization.")
            @Valid
            @NotNull SynchronizeAirlock2FAHardwareTokenRequest request) {

        // The two passcodes are wrapped in request order as passcode1 and passcode2 and sent to
        // the service with the token id; the @Valid and @NotNull parameter annotations let bean
        // validation reject a missing or invalid body before this point.
        Optional<HardwareTokenSynchronizeError> error = service.get().synchronizeToken(
                airlock2FAHardwareTokenId(tokenId),
                Airlock2FAAdminHardwareTokenSynchronizationPasscodes.builder()
                        .passcode1(airlock2FAPasscode(request.getPasscode1()))
                        .passcode2(airlock2FAPasscode(request.getPasscode2()))
                        .build()
        );

        // An empty Optional means the synchronization succeeded, so the answer is 204 with no
        // body.
        if (error.isEmpty()) {
            return Response.noContent().build();
        }

        // The service's error constant selects the HTTP status, matching the 400, 403 and 404
        // cases listed in the API responses above.
        return switch (error.get()) {
            case NOT_FOUND -> ErrorResponse.notFound().build().toResponse();
            // Two different constants share 403: a token that is archived and one assigned to a
            // different service.
            case ASSIGNED_TO_DIFFERENT_SERVICE, ARCHIVED -> ErrorResponse.forbidden().build().toResponse();
            // A generic synchronization failure is reported to the client as 400.
            case GENERIC_FAILURE -> ErrorResponse.badRequest().build().toResponse();
            // Any constant not listed above raises a FailureException instead of producing a
            // client error response.
            default -> throw new FailureException("Unexpected error from service: " + error.get());
        };
    }
}
