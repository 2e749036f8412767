/*
 * Provides REST endpoints for importing Vasco license files and reading license statistics, with
 * one OTP variant and one Cronto variant of each. Both import endpoints call one shared method
 * that differs only in the authentication mode, the optional software vector and the JSON:API type
 * given to the returned ids. A static lock lets only one import run at a time, and a request that
 * finds the lock held gets 400 at once. An uploaded stream is copied to a temporary file before
 * the service reads it, while a request with no file goes to the service's import-without-file
 * call. The two info endpoints ask the service for license information in the matching mode and
 * wrap it in a resource document.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.token;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.token.vasco.VascoLicenseService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.VascoCrontoLicenseDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.VascoCrontoLicenseImportResultCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.VascoOtpLicenseDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.VascoOtpLicenseImportResultCollectionDocument;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoCrontoLicenseData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoOtpLicenseData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.io.TempFile;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.core.misc.impl.token.VascoToken;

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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.glassfish.jersey.media.multipart.FormDataParam;

import static com.taldezo.iam.core.misc.impl.token.VascoToken.AuthenticationMode.MASTER_ACTIVATION;
import static com.taldezo.iam.core.misc.impl.token.VascoToken.AuthenticationMode.RESPONSE_ONLY;

/**
 * Each endpoint below adds its own sub-path under this root, so the OTP and Cronto operations
 * share one resource class.
 */
@Path("tokens")
public class VascoLicenseResource {

    /**
     * Being static, this lock is shared by every instance of the class in the JVM, so at most one
     * license import runs at a time regardless of how instances are created.
     */
    private static final Lock LOCK = new ReentrantLock();

    /**
     * A Provider, so each call obtains the service through get() at request time.
     */
    private final Provider<VascoLicenseService> service;
    private final RestMapper mapper;
    /**
     * Supplies the externally visible request URI from which the Location header of a successful
     * import is built.
     */
    private final Provider<ExternalUriInfo> uriInfo;

    /**
     * Constructor
     *
     * @param service   Handles operations on Vasco licenses
     * @param mapper    the RestMapper containing the necessary configuration for all resources.
     * @param uriInfo   the ExternalUriInfo
     */
    @Inject
    public VascoLicenseResource(Provider<VascoLicenseService> service,
                                RestMapper mapper,
                                Provider<ExternalUriInfo> uriInfo) {
        this.service = service;
        this.mapper = mapper;
        this.uriInfo = uriInfo;
    }

    // @formatter:off
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "The import was successful.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = VascoOtpLicenseImportResultCollectionDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = VascoOtpLicenseImportResultCollectionDocument.class))
                    }
            ),
            @ApiResponse(responseCode = "400", description = "Wrong type or other failure.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )
    })
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/vasco-otp/license/import")
    @Operation(tags = "Vasco OTP",
            summary = "Import OTP license file",
            description = """
                         Import a Vasco license file for OTP devices.
                         Only licenses of type "response only" (RO) are imported, all
                         other types cause a failure.
                         """
            + "<div class=\"iam-resource-return\">List of serial IDs of all imported devices.</div>")
    // @formatter:on
    public Response importOtpLicense(@Parameter(description = "The license file.")
                                     @FormDataParam("file") final InputStream file,
                                     @Parameter(description = "The license key.")
                                     @FormDataParam("licenseKey") final String licenseKey) {
        // An OTP import has no software vector and always uses the response-only mode, and its ids
        // are typed "token.vasco-otp.license.import".
        return importLicense(file, licenseKey, Optional.empty(), RESPONSE_ONLY, "token.vasco-otp.license.import");
    }

    // @formatter:off
    @ApiResponses({
            @ApiResponse(responseCode = "201",
                    description = "The import was successful.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = VascoCrontoLicenseImportResultCollectionDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = VascoCrontoLicenseImportResultCollectionDocument.class))
                    }
            ),
            @ApiResponse(responseCode = "400",
                    description = "Wrong type or other failure.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            )
    })
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/vasco-cronto/license/import")
    @Operation(tags = "Vasco OTP",
            summary = "Import Cronto license file",
            description = """
                         Import a Vasco license file for Cronto accounts.
                         Only licenses of type "master activation" (MA) are imported, all
                         other types  cause a failure.
                         """
            + "<div class=\"iam-resource-return\">list of serial IDs of all imported Cronto accounts.</div>")
    // @formatter:on
    public Response importCrontoLicense(@Parameter(description = "The license file.")
                                        @FormDataParam("file") final InputStream file,
                                        @Parameter(description = "The license key.")
                                        @FormDataParam("licenseKey") final String licenseKey,
                                        @Parameter(description = "The software vector (required when enabled in VascoHandler, optional otherwise).")
                                        @FormDataParam("softwareVector") final String softwareVector) {
        // A missing softwareVector form field arrives as null and becomes an empty Optional,
        // leaving the service to decide whether the vector is required.
        return importLicense(file, licenseKey, Optional.ofNullable(softwareVector), MASTER_ACTIVATION, "token.vasco-cronto.license.import");
    }

    /**
     * Shared by both import endpoints; the mode decides which license type the service imports,
     * and resultType is used only as the type of each returned resource object.
     */
    private Response importLicense(InputStream inputStream,
                                   String licenseKey,
                                   Optional<String> softwareVector,
                                   VascoToken.AuthenticationMode mode,
                                   String resultType) {
        // tryLock does not wait: if another thread holds the lock, it returns false at once and
        // the request is rejected instead of queued.
        if (LOCK.tryLock()) {
            try {
                // A request without the file part has a null stream and is routed to the service's
                // import without a file; otherwise the upload is imported from a temporary copy.
                List<String> importedIds = inputStream != null ?
                        importFromFile(inputStream, licenseKey, softwareVector, mode) : service.get().
                        importLicenseWithoutFile(licenseKey, softwareVector, mode);

                // Declared with Void because each entry carries only a type and an id and no
                // attributes.
                CollectionDocument<Void> document = new CollectionDocument<>();
                // Each imported id becomes one resource object of the given type, so two OTP ids
                // yield two entries, both typed "token.vasco-otp.license.import".
                importedIds.stream()
                        .map(id -> ResourceObject.builder(resultType, id).build())
                        .forEach(document::add);
                // The Location URI is derived from this class's path and the external URI info,
                // not from the specific import sub-path that was called.
                URI resourceUri = Resources.uri(uriInfo.get(), this.getClass()).build();
                // A successful import answers 201 Created with that Location and the list of
                // imported ids as the body.
                return Response.created(resourceUri).entity(document).build();
            } finally {
                // Unlocking in finally also releases the lock when the import throws; otherwise
                // every later import would be rejected as already running.
                LOCK.unlock();
            }
        } else {
            // The losing request gets a 400 error and logs that another import is in progress, and
            // it never touches the stream or the service.
            return ErrorResponse.badRequest().log("Another Vasco license import is already running").build().toResponse();
        }
    }

    /**
     * Stores the uploaded stream in a temporary file and passes that file to the service, which
     * takes a file rather than a stream.
     */
    private List<String> importFromFile(InputStream inputStream,
                                        String licenseKey,
                                        Optional<String> softwareVector,
                                        VascoToken.AuthenticationMode mode) {
        // try-with-resources closes the temporary file after the service has returned or thrown,
        // so the file is still there while the service reads it.
        try (TempFile dpxFile = new TempFile("license-", ".dpx")) {
            // Files.copy throws FileAlreadyExistsException when the target already exists unless
            // REPLACE_EXISTING is given, so this option lets the copy write over the path the
            // TempFile holds.
            Files.copy(inputStream, dpxFile.get().toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The service receives the file as a File together with the key, the optional vector
            // and the mode, and returns the ids it imported.
            return service.get().importLicenseFile(dpxFile.get(), licenseKey, softwareVector, mode);
        } catch (IOException e) {
            // An IOException from copying the stream or closing the temporary file is rethrown as
            // an unchecked FailureException.
            throw new FailureException(e);
        }
    }

    // @formatter:off
    @ApiResponse(responseCode = "200",
            description = "The license information could be retrieved.",
            content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = VascoOtpLicenseDataResourceDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = VascoOtpLicenseDataResourceDocument.class))
            }
    )
    @Operation(tags = "Vasco OTP",
            summary = "Get Vasco OTP license info",
            description = "Returns information about Vasco OTP licenses."
                + "\n<div class=\"iam-resource-return\">Statistical information about this license.</div>",
            extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
    @GET
    @Path("/vasco-otp/license")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    // @formatter:on
    public Response getOtpLicenseInfo() {
        // Requests license information for the response-only mode, maps it to the OTP transfer
        // type and uses ResourceIdentifierUtils to compute the document's id from the mapped item.
        ResourceDocument<VascoOtpLicenseData> document = mapper.forElement(
                        service.get().getLicenseInfo(RESPONSE_ONLY),
                        VascoOtpLicenseData.class)
                .withIdSupplier(item -> ResourceIdentifierUtils.getIdFor(item))
                .toResourceDocument();

        return Response.ok(document).build();
    }

    // @formatter:off
    @ApiResponse(responseCode = "200",
            description = "The license information could be retrieved.",
            content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = VascoCrontoLicenseDataResourceDocument.class)),
                    @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = VascoCrontoLicenseDataResourceDocument.class))
            }
    )
    @Operation(tags = "Vasco OTP",
            summary = "Get Cronto license info",
            description = "Returns information about Vasco Cronto licenses."
                + "\n<div class=\"iam-resource-return\">Statistical information about this license.</div>",
            extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
    @GET
    @Path("/vasco-cronto/license")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    // @formatter:on
    public Response getCrontoLicenseInfo() {
        // Same as the OTP variant, except that it asks for the master-activation mode and maps the
        // result to the Cronto transfer type.
        ResourceDocument<VascoCrontoLicenseData> document = mapper.forElement(
                        service.get().getLicenseInfo(MASTER_ACTIVATION),
                        VascoCrontoLicenseData.class)
                .withIdSupplier(item -> ResourceIdentifierUtils.getIdFor(item))
                .toResourceDocument();

        return Response.ok(document).build();
    }
}
