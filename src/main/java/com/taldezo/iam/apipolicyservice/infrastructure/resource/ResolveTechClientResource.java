/*
 * Exposes an internal POST endpoint that turns an API key into the technical client it belongs to.
 * The JSON body is validated, then passed to a resolve service fetched from its provider on every
 * call. A result holding a technical client becomes a JSON:API resource document with status 200.
 * Otherwise the result's error becomes a 400 error response whose code is that error's name. Log
 * lines show only the key's last eight characters, behind a leading "..".
 */
package com.taldezo.iam.apipolicyservice.infrastructure.resource;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.apipolicyservice.application.service.ResolveTechClientService;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientView;
import com.taldezo.iam.apipolicyservice.domain.model.ResolveTechClientError;
import com.taldezo.iam.apipolicyservice.domain.model.ResolveTechClientResult;
import com.taldezo.iam.apipolicyservice.infrastructure.generated.transfer.response.ApiPolicyServiceTechClientDataResourceDocument;
import com.taldezo.iam.apipolicyservice.infrastructure.transfer.request.ResolveTechClientRequest;
import com.taldezo.iam.apipolicyservice.infrastructure.transfer.response.ApiPolicyServiceTechClientData;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("resolve-tech-client")
public class ResolveTechClientResource {

    private static final ELogger LOG = ELoggerFactory.getLogger(ResolveTechClientResource.class);

    /**
     * Only the provider is held, so the service is looked up again with get() on each request
     * rather than once when the resource is built.
     */
    private final Provider<ResolveTechClientService> resolveTechClientService;
    private final RestMapper restMapper;

    @Inject
    public ResolveTechClientResource(Provider<ResolveTechClientService> resolveTechClientService,
        RestMapper restMapper) {
        this.resolveTechClientService = resolveTechClientService;
        this.restMapper = restMapper;
    }

    /**
     * These annotations only feed the API documentation; the error code actually sent is produced
     * by toErrorResponse from the error value.
     */
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Technical client information could be retrieved for the API key.",
            content = {
                @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = ApiPolicyServiceTechClientDataResourceDocument.class)),
                @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ApiPolicyServiceTechClientDataResourceDocument.class))}),
        @ApiResponse(responseCode = "400", description =
            "<div class=\"iam-error-code\">"
            + "<table>\n"
            + "<tr>\n"
            + "<td>API_KEY_NOT_FOUND</td>\n"
            + "<td>The API key could not be found.</td>\n"
            + "</tr>\n"
            + "<tr>\n"
            + "<td>API_KEY_INVALID</td>\n"
            + "<td>The API key is not yet valid or already expired.</td>\n"
            + "</tr>\n"
            + "<tr>\n"
            + "<td>API_KEY_LOCKED</td>\n"
            + "<td>The API key is locked.</td>\n"
            + "</tr>\n"
            + "<tr>\n"
            + "<td>TECH_CLIENT_LOCKED</td>\n"
            + "<td>The technical client associated with the given API key is locked.</td>\n"
            + "</tr>\n"
            + "</table>\n"
            + "</div>\n",
            content = {
                @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
    @DisableResponseDelay
    @Operation(description = """
        Resolves a technical client for an API key.
        <div class="iam-resource-return">Response containing the information about the technical client that corresponds to the API key.</div>""",
        tags = {"Technical Clients"},
        summary = "Resolve technical client",
        // Hide the method from the public documentation.
        extensions = {@Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})}
    )
    public Response resolveTechClient(
        @NotNull @Valid @Parameter(description = "Contains the API key.") ResolveTechClientRequest request) {
        // The raw key never reaches the log; it is masked first, then quoted by LogUtil.
        LOG.debug("Trying to resolve technical client for API key " + LogUtil.logSafeQuote(removeSensitiveData(request.getApiKey())));
        // The result carries either the resolved technical client or an error, and the branch
        // below picks the response from whichever is present.
        ResolveTechClientResult result = resolveTechClientService.get().resolveTechClient(request.getApiKey());
        if (result.getTechClient().isPresent()) {
            // The JSON:API id is not a field of the data class; the supplier takes it from the
            // client's id as a string, and the mapper fills the attributes.
            ResourceDocument<ApiPolicyServiceTechClientData> document = restMapper.forElement(result.getTechClient().get(), ApiPolicyServiceTechClientData.class)
                .withIdSupplier(techClient -> techClient.getId().asString())
                .toResourceDocument();
            // The client's id and display name are logged in full, since only the API key is
            // treated as sensitive here.
            LOG.debug("Resolved API key to technical client: " + result.getTechClient().get().getId() + " (" + result.getTechClient().get().getDisplayName() + ")");
            return Response.ok(document).build();
        }
        // If the result holds neither a client nor an error, orElseThrow raises
        // NoSuchElementException and no error response is built.
        LOG.info("Failed to resolve technical client for API key " + LogUtil.logSafeQuote(removeSensitiveData(request.getApiKey())) + " with error: " + result.getError().orElseThrow().getMessage());
        // The orElseThrow above has already confirmed the error is present, so this get() cannot
        // fail.
        return toErrorResponse(result.getError().get());
    }

    /**
     * Every failure maps to 400, and the code is the error value's name(), so renaming a constant
     * changes the code clients receive.
     */
    private static Response toErrorResponse(ResolveTechClientError status) {
        return ErrorResponse
            .badRequest()
            .errorCode(status::name)
            .build().toResponse();
    }

    /**
     * For example, "abcdefghijkl" becomes "..efghijkl". A key of eight characters or fewer, such
     * as "abc", is kept whole as "..abc".
     */
    private static String removeSensitiveData(String apiKey) {
        // Only the last 8 characters of the API key are kept for logging.
        return ".." + StringUtils.right(apiKey, 8);
    }
}
