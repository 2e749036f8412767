/*
 * Serves the /license REST endpoints: reading the active license, activating or validating a
 * license string sent by the client, and listing warnings for the active license. Each handler
 * fetches LicenseService through the injected Provider at the point of use. The Orika mapper turns
 * domain License and LicenseWarning objects into transfer objects, which are wrapped in JSON:API
 * resource documents whose id comes from ResourceIdentifierUtils. Failed validation goes through
 * ValidationToErrorMapper with a license-specific error code mapper. A failed activation becomes a
 * 400 error document, and reads with no active license answer 404.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.error.ErrorData;
import ch.ergon.restal.jsonapi.document.error.ErrorDocument;

import com.taldezo.iam.admin.application.service.activation.ActivationStateWatcher.ActivationResult;
import com.taldezo.iam.admin.application.service.license.LicenseService;
import com.taldezo.iam.admin.infrastructure.error.user.LicenseErrorCodeMapper;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.LicenseDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.LicenseValidationWarningDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.LicenseUploadRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.LicenseData;
import com.taldezo.iam.admin.infrastructure.transfer.response.LicenseValidationWarningData;
import com.taldezo.iam.admin.infrastructure.transfer.response.LicenseValidationWarningData.WarningData;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.license.domain.model.verification.warnings.LicenseWarning;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ma.glasnost.orika.MapperFacade;

import static com.taldezo.iam.admin.application.service.activation.ActivationStateWatcher.ActivationResult.NO_ACTIVATION_STATES;
import static com.taldezo.iam.admin.application.service.activation.ActivationStateWatcher.ActivationResult.SUCCESS;
import static com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode.CONFIG_ACTIVATION_FAILED;

@Path("/license")
public class LicenseResource {

    /**
     * Held as a Provider, not as the service itself, and get() is called again at every use, so
     * one request may resolve the service several times; buildLicenseData alone calls it three
     * times.
     */
    private final Provider<LicenseService> licenseService;

    /**
     * Copies License into LicenseData and LicenseWarning into WarningData; the fields it fills
     * depend on the mapper configuration.
     */
    private final MapperFacade mapper;
    /**
     * Used only by validateLicense, which attaches a LicenseErrorCodeMapper to it for each failing
     * request.
     */
    private final ValidationToErrorMapper errorMapper;


    @Inject
    public LicenseResource(Provider<LicenseService> licenseService, MapperFacade mapper, ValidationToErrorMapper errorMapper) {
        this.licenseService = licenseService;
        this.mapper = mapper;
        this.errorMapper = errorMapper;
    }

    @GET
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    @Operation(
            tags = "License",
            summary = "Get active license",
            description = "Retrieves the active license.\n" +
                          "<div class=\"iam-resource-return\">The currently active license.</div>",
            extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) }
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Retrieved the active license.", content = {
                    @Content(mediaType = "application/vnd.api+json",
                             schema = @Schema(implementation = LicenseDataResourceDocument.class)),
                    @Content(mediaType = "application/json",
                             schema = @Schema(implementation = LicenseDataResourceDocument.class))}),
            @ApiResponse(responseCode = "404", description = "There is no active license.", content = {
                    @Content(mediaType = "application/vnd.api+json",
                             schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                             schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    public Response retrieveLicense() {
        // When no license is active, the empty Optional skips the build step and the handler falls
        // through to the 404 response below.
        Optional<License> license = licenseService.get().getActiveLicense();
        if (license.isPresent()) {
            LicenseData data = buildLicenseData(license.get());
            // The resource id is computed from the finished LicenseData object, so
            // buildLicenseData must complete before the document is built.
            return Response.ok(ResourceObject.builder(ResourceIdentifierUtils.getIdFor(data), data).document()).build();
        }
        return ErrorResponse.notFound().build().toResponse();
    }

    /**
     * Maps the domain license first and then overwrites or adds two values from separate service
     * calls, so the mapping must run before the setters or it would replace them.
     */
    private LicenseData buildLicenseData(License license) {
        Optional<String> licenseText = licenseService.get().getActiveLicenseText();
        LicenseData licenseData = mapper.map(license, LicenseData.class);
        // When the service has no license text, the key becomes an empty string rather than null,
        // so the response always carries the field.
        licenseData.setLicenseKey(licenseText.orElse(""));
        // Current users are set only when the service reports a value; otherwise the field keeps
        // whatever the mapper left in it.
        licenseService.get().getCurrentUsers()
                      .ifPresent(licenseData::setCurrentUsers);
        return licenseData;
    }

    /**
     * Computes warnings for the license string in the request rather than the active license,
     * which lets validateLicense report warnings before activation.
     */
    private List<WarningData> getUploadLicenseWarningData(String license) {
        List<LicenseWarning> warnings = licenseService.get().getLicenseWarnings(license);
        return buildLicenseWarningData(warnings);
    }

    /**
     * Maps each warning one by one in the source collection's iteration order; an empty collection
     * yields an empty list, not null.
     */
    private List<WarningData> buildLicenseWarningData(Collection<LicenseWarning> warnings) {
        return warnings.stream()
                       .map(w -> mapper.map(w, WarningData.class))
                       .collect(Collectors.toList());
    }

    @POST
    @Path("/activate")
    @Consumes("application/json")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    @Operation(
            tags = "License",
            summary = "Activate license",
            description = "Activates the license.\n<div class=\"iam-resource-return\">an empty response or an error document.</div>",
            extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) }
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "License successfully activated."),
            @ApiResponse(responseCode = "400", description = "License could not be activated.", content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                             schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    public Response activateLicense(@Parameter(description = "Contains the license to activate.")
                                    @Valid @NotNull LicenseUploadRequest request) {
        // The request body has already passed bean validation (@Valid, @NotNull) before this call,
        // so request itself is non-null here.
        ActivationResult result = licenseService.get().activate(request.getLicense());
        // SUCCESS and NO_ACTIVATION_STATES both count as success. Any other result, for example a
        // hypothetical FAILED, produces a 400 ErrorDocument with code CONFIG_ACTIVATION_FAILED and
        // meta detail "FAILED".
        if (result != SUCCESS && result != NO_ACTIVATION_STATES) {
            Metadata meta = new Metadata();
            meta.addValue("detail", result.name());
            // A single-element array, because ErrorDocument takes its errors as an array.
            ErrorData[] errors = { ErrorData.builder().code(CONFIG_ACTIVATION_FAILED.name()).meta(meta).build() };
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorDocument(errors))
                           .build();
        }
        // Runs only on the success path, so a failed activation logs nothing here.
        licenseService.get().logAnalyticsSetting();

        // Success returns 200 with no body, matching the empty response described in the operation
        // docs.
        return Response.ok().build();
    }

    @POST
    @Path("/validate")
    @Consumes("application/json")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    @Operation(
            tags = "License",
            summary = "Validate license",
            description = "Validates the license.\n" +
                          "<div class=\"iam-resource-return\">The list of validation failures. Might be empty.</div>",
            extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) }
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Validation was successful and retrieved optional warnings.", content = {
                    @Content(mediaType = "application/vnd.api+json",
                             schema = @Schema(implementation = LicenseValidationWarningDataResourceDocument.class)),
                    @Content(mediaType = "application/json",
                             schema = @Schema(implementation = LicenseValidationWarningDataResourceDocument.class))}),
            @ApiResponse(responseCode = "400", description = "Validation was not successful and retrieved the failures.", content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                             schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    public Response validateLicense(@Parameter(description = "Contains the license to validate.")
                                    @Valid @NotNull LicenseUploadRequest request) {
        // Validation runs before warnings are computed, so a license that fails validation returns
        // only its errors and never reaches getLicenseWarnings.
        ValidationResult result = licenseService.get().validate(request.getLicense());
        if (!result.isValid()) {
            // A new LicenseErrorCodeMapper is created per call and translates the validation
            // errors into license-specific codes in the error response.
            return errorMapper.withErrorCodeMapper(new LicenseErrorCodeMapper())
                              .mapToResponse(result.getErrors());
        }
        List<WarningData> licenseWarningData = getUploadLicenseWarningData(request.getLicense());
        // With no warnings the handler returns 200 and an empty body instead of an empty document.
        // retrieveWarnings differs: it always returns a document, even when the list is empty.
        if (licenseWarningData.isEmpty()) {
            return Response.ok().build();
        }
        LicenseValidationWarningData data = new LicenseValidationWarningData(licenseWarningData);
        // The warnings are wrapped in a single LicenseValidationWarningData object, whose id is
        // derived from that object.
        return Response.ok(ResourceObject.builder(ResourceIdentifierUtils.getIdFor(data), data).document()).build();
    }

    @GET
    @Path("/warnings")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    @Operation(
            tags = "License",
            summary = "List license warnings",
            description = "Retrieves warnings of the active license.\n<div class=\"iam-resource-return\">Warnings regarding the active license.</div>",
            extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) }
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Retrieved warnings of the active license.", content = {
                    @Content(mediaType = "application/vnd.api+json",
                             schema = @Schema(implementation = LicenseValidationWarningDataResourceDocument.class)),
                    @Content(mediaType = "application/json",
                             schema = @Schema(implementation = LicenseValidationWarningDataResourceDocument.class))}),
            @ApiResponse(responseCode = "404", description = "There is no active license yet.", content = {
                    @Content(mediaType = "application/vnd.api+json",
                             schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                             schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    public Response retrieveWarnings() {
        // The presence check and the warning fetch are two separate service calls, so the warnings
        // come from whatever license the service reports as active at the second call.
        if (licenseService.get().getActiveLicense().isPresent()) {
            List<LicenseWarning> warnings = licenseService.get().getActiveLicenseWarnings();
            List<WarningData> warningData = buildLicenseWarningData(warnings);
            LicenseValidationWarningData data = new LicenseValidationWarningData(warningData);
            return Response.ok(ResourceObject.builder(ResourceIdentifierUtils.getIdFor(data), data).document()).build();
        }
        // Same 404 response as retrieveLicense when no license is active.
        return ErrorResponse.notFound().build().toResponse();
    }
}
