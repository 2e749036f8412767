/*
 * Serves GET /logs/{logKey}, passing the log key and the filter, sort and page parameters to
 * RestResponseLogsService and letting it build the whole Response. The export query parameter
 * picks the format: "plaintext" selects plain text and every other value, including none, selects
 * JSON. The page parameter goes through ValidPageParameter checking before the handler runs. The
 * DisableCsrfFilter annotation on the handler takes HasPlaintextExportParameter as its argument.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.LogsDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.RestResponseLogsService;
import com.taldezo.iam.admin.infrastructure.service.RestResponseLogsService.HasPlaintextExportParameter;
import com.taldezo.iam.admin.infrastructure.service.RestResponseLogsService.LogResponseFormat;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.base.infrastructure.validation.DocumentedSortParameter;
import com.taldezo.iam.base.infrastructure.validation.SanitizedPageParameter;
import com.taldezo.iam.base.infrastructure.validation.ValidPageParameter;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;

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
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

@Path("/logs")
public class LogResource {

    /**
     * Resolved with get() on each request rather than held as a direct reference to the service.
     */
    private final Provider<RestResponseLogsService> logService;

    @Inject
    public LogResource(Provider<RestResponseLogsService> logService) {
        this.logService = logService;
    }

    /**
     * The path segment after /logs binds to logKey, so /logs/app gives logKey "app". text/plain is
     * listed alongside the JSON:API and JSON media types, and application/json has a lower quality
     * factor of 0.9.
     */
    @GET
    @Produces({
            "text/plain",
            "application/vnd.api+json",
            "application/json;qs=0.9"
    })
    @Path("{logKey}")
    @Operation(
            tags = "Logs",
            summary = "Get logs from file",
            description = "Retrieve the logs of a particular log file. To filter the content of a log,\n" +
                          "use 'filter[content]=...'. The limit the number of logs returned, use 'page[limit]=...'.\n" +
                          "And for sorting, choose one of 'sort=timestamp', 'sort=message' or 'sort=signature'.\n" +
                          "<div class=\"iam-resource-return\">The logs applying to the filter, sort and page parameters in the requested log file.</div>",
            extensions = { @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }) }
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The response contains logs found.", content = {
                    @Content(mediaType = "text/plain",
                            schema = @Schema(implementation = String.class)),
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = LogsDataResourceDocument.class)),
                    @Content(mediaType = "application/json",
                             schema = @Schema(implementation = LogsDataResourceDocument.class))}),
            @ApiResponse(responseCode = "404", description = "Logfile name/key not found.", content = {
                    @Content(mediaType = "application/vnd.api+json",
                             schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                             schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}
            )
    })
    @DisableCsrfFilter(HasPlaintextExportParameter.class)
    public Response getLogs(@Parameter(description = "The key of the log file as defined in the configuration.")
                            @PathParam("logKey") String logKey,
                            @Parameter(description = "Restricts the set of logs to those matching the filter condition. " +
                                                     "Currently, only 'filter[content]' is supported.")
                            @BeanParam DocumentedFilterParameter filterParameter,
                            @Parameter(description = "Sorts the logs. Sort is possible by 'timestamp', 'message' or 'signature'.")
                            @BeanParam DocumentedSortParameter sortParameter,
                            @Parameter(description = "Restricts the logs to those on the requested page. " +
                                                     "Currently, only 'page[limit]' is supported.")
                            @ValidPageParameter @BeanParam SanitizedPageParameter pageParameter,
                            @Parameter(description = "(optional) request for exporting the data in a particular format " +
                                                     "(currently supported: 'plaintext')")
                            @QueryParam("export") String export) {

        // The comparison is exact and case-sensitive with the literal on the left, so a missing
        // parameter (null) returns false without an exception. "PlainText" or "csv" likewise fall
        // through to the JSON branch.
        if ("plaintext".equals(export)) {
            // The default page size is read from the page parameter and passed as its own argument
            // next to that parameter; the service decides how the two combine.
            return logService.get().getLogs(logKey, filterParameter, sortParameter, pageParameter,
                    LogResponseFormat.PLAIN_TEXT, pageParameter.getDefaultPageSize());
        } else {
            // Identical to the plain-text call except for the format argument, so any change to
            // the other arguments must be made in both branches.
            return logService.get().getLogs(logKey, filterParameter, sortParameter, pageParameter,
                    LogResponseFormat.JSON, pageParameter.getDefaultPageSize());
        }
    }
}
