/*
 * Serves an admin user's stored OAuth 2.0/OIDC consents over REST: a GET lists them, optionally
 * narrowed to one authorization server, and a DELETE removes a single consent. Both handlers first
 * resolve the path's user id, then call OAuth2ConsentService, which is obtained anew through its
 * Provider at each use. Listing validates the filter, loads the matching consents and maps each
 * one to a ConsentData entry in a JSON:API collection document. Deleting looks up the consent for
 * that user before removing it, so the consent's scope and owner are still available afterwards
 * for the helpdesk and signing logs.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.consent;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.oauth2.consent.ConsentDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.oauth2.consent.ConsentData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2Consent;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentId;
import com.taldezo.iam.oauth2.domain.service.OAuth2ConsentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.function.Function;

/**
 * An end point for inspecting and deleting OAuth 2.0/OIDC consent decisions stored for a particular user.
 */
@Path("/users/{userId}/oauth2/consents")
public final class UserOAuth2ConsentsResource {

  /**
   * All collaborators are held as Providers and fetched with get() at the moment of use, not bound
   * once when the resource is constructed.
   */
  private final Provider<OAuth2ConsentService> consentService;
  private final Provider<HelpdeskLogger> helpdeskLogger;
  private final Provider<SigningLogger> signingLogger;
  private final Provider<UserIdResolver> userIdResolver;
  /**
   * Package-visible name of the only filter property described for getConsents; it matches the
   * authorizationServerId filter in the operation documentation.
   */
  static final String FILTER_PROPERTY_AUTHORIZATION_SERVER_ID = "authorizationServerId";

  @Inject
  public UserOAuth2ConsentsResource(
      final Provider<OAuth2ConsentService> consentService,
      final Provider<HelpdeskLogger> helpdeskLogger,
      final Provider<SigningLogger> signingLogger,
      final Provider<UserIdResolver> userIdResolver) {
    this.consentService = consentService;
    this.helpdeskLogger = helpdeskLogger;
    this.signingLogger = signingLogger;
    this.userIdResolver = userIdResolver;
  }

  @ApiResponses({
    @ApiResponse(
        responseCode = "200",
        description = """
        The response contains a collection of consents. This collection may be empty, e.g. if the user
        has no consents stored or none of the consents match the filter criteria.
        """,
        content = {
          @Content(
              mediaType = "application/vnd.api+json",
              schema = @Schema(implementation = ConsentDataCollectionDocument.class)
          ),
          @Content(
              mediaType = "application/json",
              schema = @Schema(implementation = ConsentDataCollectionDocument.class)
          )
        }
    ),
    @ApiResponse(
        responseCode = "400",
        description = "The request was invalid.",
        content = {
          @Content(
              mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
          ),
          @Content(
              mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
          )
        }
    ),
    @ApiResponse(
        responseCode = "404",
        description = """
        <div class="iam-error-code"><table>
        <tr>
        <td>USER_NOT_FOUND</td>
        <td>The user does not exist.</td>
        </tr>
        </table></div>
        """,
        content = {
          @Content(
              mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
          ),
          @Content(
              mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
          )
        }
    )
  })

  @GET
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  @Operation(
      tags = "OAuth 2.0/OIDC",
      summary = "List consent decisions",
      description = """
      Retrieves the OAuth 2.0 consent decisions a user has stored.
      <ul>
      <li><b>filter</b>: Restricts the set of consents to be returned. See <a href="#filtering">Filtering</a>. The
      following filters are available:
      <ul>
      <li><tt>authorizationServerId</tt>: Filters the authorization server the consent was granted or denied on.
      Only the <tt>==</tt> operator (exact match) is supported.</li>
      </ul>
      </ul>
      <div class="iam-resource-return">A collection document containing the requested consents.</div>"""
  )
  public Response getConsents(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
      @Parameter(description = "Restricts the set of consents to the ones matching the filter condition.")
          @BeanParam DocumentedFilterParameter filter) {
    // The user is resolved before the filter is validated, so the user id from the path is turned
    // into a UserId even when the filter turns out to be invalid.
    UserId userId = userIdResolver.get().resolve(userIdParam);

    // The validator's failure side already carries a Response, so orMapFailure passes it through
    // unchanged; the success side is an Optional authorization server id, which is empty when no
    // filter was given.
    return OAuth2ConsentFilterValidator.validateFilterAndExtractAsId(filter)
        .mapResult(authorizationServerId -> {
          // With no filter, every consent of the user is loaded; with one, only the consents for
          // that server are loaded.
          Collection<OAuth2Consent> consents = loadConsentsByUserIdAndFilter(userId, authorizationServerId);
          // An empty collection still produces a 200 with an empty data array, as the documented
          // 200 response states.
          return Response.ok(prepareGetConsentsResult(consents)).build();
        }).orMapFailure(Function.identity());
  }

  @ApiResponses({
    @ApiResponse(
        responseCode = "204",
        description = "The consent has been deleted."
    ),
    @ApiResponse(
        responseCode = "404",
        description = """
        The user does not exist or does not have a consent with the given ID.
        <div class="iam-error-code"><table>
        <tr>
        <td>USER_NOT_FOUND</td>
        <td>The user does not exist.</td>
        </tr>
        </table></div>
        """,
        content = {
          @Content(
              mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
          ),
          @Content(
              mediaType = "application/json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
          )
        }
    )
  })
  @DELETE
  @Operation(
      tags = "OAuth 2.0/OIDC",
      summary = "Delete consent by ID",
      description = """
      Deletes the consent identified by the given consent ID.
      <div class="iam-resource-return">An empty response</div>"""
  )
  @Path("/{consentId}")
  @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
  public Response delete(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
      @Parameter(description = "The ID of the consent to delete.") @PathParam("consentId") String consentParam) {
    UserId userId = userIdResolver.get().resolve(userIdParam);
    // The raw path segment is wrapped as a consent id without being parsed further here.
    OAuth2ConsentId consentId = OAuth2ConsentId.oAuth2ConsentId(consentParam);

    // The lookup uses both the user and the consent id, so a consent that exists but belongs to
    // another user is treated as absent.
    Optional<OAuth2Consent> consent = consentService.get().get(userId, consentId);
    if (consent.isEmpty()) {
      // This 404 is built without an error code, unlike the USER_NOT_FOUND case in the API
      // documentation.
      return ErrorResponse.builder().status(Response.Status.NOT_FOUND).build().toResponse();
    }
    // Deletion takes only the consent id; the lookup above is what ties it to this user, and the
    // fetched consent stays in memory for the log lines below.
    consentService.get().delete(consentId);
    // The helpdesk entry is filed under the consent's own user id and records the consent's scope
    // name and user, each passed through LogUtil.logSafeQuote; the ${authentee} placeholder is
    // handed to the logger unchanged.
    helpdeskLogger.get().log(consent.get().getUserId(), "Administrator ${authentee} deleted OAuth 2.0 consent %s from user %s.",
        LogUtil.logSafeQuote(consent.get().getScope().name()),
        LogUtil.logSafeQuote(consent.get().getUserId()));
    // A second, separate record of the same deletion goes to the signing log without the
    // administrator placeholder.
    signingLogger.get().log("Deleted OAuth 2.0 consent %s from user %s",
        LogUtil.logSafeQuote(consent.get().getScope().name()),
        LogUtil.logSafeQuote(consent.get().getUserId()));
    // Success returns 204 with no body.
    return Response.noContent().build();
  }

  /**
   * Chooses between the two service queries based on whether an authorization server id is
   * present; the result goes straight into prepareGetConsentsResult.
   */
  private Collection<OAuth2Consent> loadConsentsByUserIdAndFilter(UserId userId, Optional<AuthorizationServerId> authorizationServerId) {
    return authorizationServerId
        .map(asId -> consentService.get().findByUserAndAuthorizationServer(userId, asId))
        .orElse(consentService.get().findByUser(userId));
  }

  /**
   * Builds the listing document; each consent becomes one resource object whose id is the consent
   * id's string value and whose attributes come from toConsentData, keeping the service's
   * iteration order.
   */
  private static CollectionDocument<ConsentData> prepareGetConsentsResult(Collection<OAuth2Consent> consents) {
    CollectionDocument<ConsentData> document = new CollectionDocument<>();
    consents.stream()
        .map(consent -> ResourceObject.builder(consent.getId().getId(), UserOAuth2ConsentsResource.toConsentData(consent)).build())
        .forEach(document::add);
    return document;
  }

  /**
   * Flattens a consent into the transfer object: scope name, authorization server id, client id,
   * status string, and the update instant converted to java.util.Date through Date.from.
   */
  private static ConsentData toConsentData(OAuth2Consent consentEntity) {
    return new ConsentData(
        consentEntity.getScope().name(),
        consentEntity.getAuthorizationServerId().id(),
        consentEntity.getClientId().id(),
        consentEntity.getStatus().getStatus(),
        Date.from(consentEntity.getUpdatedAt()));
  }

}
