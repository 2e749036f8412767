/*
 * Serves a GET endpoint that returns encrypted license and usage analytics when the analytics
 * service has any. Each request resolves the service through its provider and asks it for an
 * optional submission. An empty result becomes an HTTP 204 with no body. Otherwise the submission
 * is flattened into a JSON transfer object holding the encrypted payload, its wrapped key and an
 * access token, and returned with 200.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.analytics;

import com.taldezo.iam.admin.domain.model.analytics.EncryptedAnalytics;
import com.taldezo.iam.admin.infrastructure.service.analytics.AnalyticsSubmission;
import com.taldezo.iam.admin.infrastructure.service.analytics.AnalyticsSubmissionService;
import com.taldezo.iam.admin.infrastructure.transfer.response.analytics.AnalyticsSubmissionData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Provides API to retrieve encrypted analytics data.
 */
@Path("/usage-data")
public class AnalyticsDataResource
{
  /**
   * Resolved through get() on each request, so the service instance is looked up when the endpoint
   * is called rather than once at construction.
   */
  private final Provider<AnalyticsSubmissionService> service;

  @Inject
  public AnalyticsDataResource( Provider<AnalyticsSubmissionService> service )
  {
    this.service = service;
  }

  /**
   * Retrieves analytics data if available.
   *
   * @return analytics data, or no content when no data is available
   */
  @ApiResponses( value =
      { @ApiResponse( responseCode = "200", description = "Usage analytics data retrieved successfully.",
          content = @Content( mediaType = MediaType.APPLICATION_JSON,
              schema = @Schema( implementation = AnalyticsSubmissionData.class ) ) ),
          @ApiResponse( responseCode = "204", description = "No analytics data is available.",
              content = @Content( mediaType = MediaType.APPLICATION_JSON ) ) } )
  @GET
  @Operation(
      summary = "Retrieve IAM analytics",
      tags = "Analytics",
      description = "Internal endpoint to retrieve license and usage analytics.\n"
          + "Whether analytics are provided depends on the configuration of the License and Usage Analytics Setting in the Adminapp.\n"
          + "<div class=\"iam-resource-return\">The analytics.</div>",
      extensions = @Extension(
          properties =
          { @ExtensionProperty(
              name = "x-internal",
              value = "true"
              ) } ) )
  @Produces( MediaType.APPLICATION_JSON )
  public Response getAnalytics()
  {
    // An empty Optional means no analytics are available, for example when the analytics setting
    // disables them.
    Optional<AnalyticsSubmission> analytics = service.get().analyticsSubmission();

    if ( analytics.isEmpty() )
    {
      // Matches the documented 204 response, which carries no entity.
      return Response.noContent().build();
    }

    // The DTO is serialized as JSON, the only media type this method produces.
    return Response.ok().entity( mapToDto( analytics.get() ) ).build();
  }

  /**
   * Copies the encrypted payload and wrapped key out of the nested EncryptedAnalytics and pairs
   * them with the submission's access token, in the constructor's argument order.
   */
  private static AnalyticsSubmissionData mapToDto(AnalyticsSubmission submission)
  {
    EncryptedAnalytics encryptedData = submission.encryptedData();
    return new AnalyticsSubmissionData( encryptedData.data(), encryptedData.wrappedKey(), submission.accessToken() );
  }
}
