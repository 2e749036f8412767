/*
 * Locks and unlocks an API key through a lock subresource, with POST to lock and DELETE to unlock.
 * Both methods follow the same path. They wrap the path id as a typed identity, look the key up,
 * return a JSON:API 404 error when it is missing, and return 200 without writing when the key is
 * already in the requested state. Otherwise they flip the locked flag on the loaded key and
 * persist it with updateApiKey, answering 201 for a new lock and 204 for a removed one. Responses
 * prefer the JSON:API media type, because plain JSON is offered with the lower quality 0.9.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.techclient.admin.application.service.ApiKeyService;
import com.taldezo.iam.techclient.admin.domain.model.ApiKey;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * The apiKeyId template segment is bound by both handlers, so the lock state is addressed per key.
 */
@Path("/api-keys/{apiKeyId}/lock")
public class ApiKeyLockResource
{
  /**
   * Both handlers call get() separately for the lookup and for the update.
   */
  private final Provider<ApiKeyService> apiKeyService;

  @Inject
  public ApiKeyLockResource( Provider<ApiKeyService> apiKeyService )
  {
    this.apiKeyService = apiKeyService;
  }

  @ApiResponses( value =
      { @ApiResponse( responseCode = "200", description = "The API key was already locked." ),
          @ApiResponse( responseCode = "201", description = "The API key has been locked." ),
          @ApiResponse( responseCode = "404",
              description = "The API key does not exist.",
              content = {
                  @Content( mediaType = "application/vnd.api+json", schema = @Schema(
                      ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse" ) ),
                  @Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
                      ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse" ) ) } ) } )
  @POST
  @Operation(
      description = "Locks the specified API key.\n" + "<div class=\"iam-resource-return\">response</div>",
      tags = { "Technical Clients" },
      summary = "Lock API key"
      )
  @Produces(
  { "application/vnd.api+json",
      "application/json;qs=0.9" } )
  public Response lockClient( @Parameter( description = "The identification of the API key." )
  @PathParam( "apiKeyId" ) String apiKeyId )
  {
    // The raw path string is bound to the ApiKey type before lookup; an id with no matching key
    // yields an empty Optional.
    Optional<ApiKey> apiKey = apiKeyService.get().findApiKey( DefaultStringIdentity.identity( apiKeyId, ApiKey.class ) );

    if ( apiKey.isEmpty() )
    {
      // Builds the error document that the 404 annotations describe, in either produced media
      // type.
      return ErrorResponse.notFound().build().toResponse();
    }

    final ApiKey apiKeyToLock = apiKey.get();

    // Repeating a lock request makes no write and answers 200 instead of 201, so callers can tell
    // whether their call changed the key.
    if ( apiKeyToLock.isLocked() )
    {
      return Response.ok().build();
    }

    // The flag is only changed on the loaded object here; without the update call below, the
    // stored key would stay unlocked.
    apiKeyToLock.setLocked( true );

    apiKeyService.get().updateApiKey( apiKeyToLock );

    // 201 signals that a lock was newly created by this request.
    return Response.status( Response.Status.CREATED ).build();
  }

  @ApiResponses( value =
      { @ApiResponse( responseCode = "200", description = "The API key was already unlocked." ),
          @ApiResponse( responseCode = "204", description = "The API key has been unlocked." ),
          @ApiResponse( responseCode = "404",
              description = "The API key does not exist.",
              content = {
                  @Content( mediaType = "application/vnd.api+json", schema = @Schema(
                      ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse" ) ),
                  @Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
                      ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse" ) ) } ) } )
  @DELETE
  @Operation(
      description = "Unlocks the specified API key.\n" + "<div class=\"iam-resource-return\">response</div>",
      tags = { "Technical Clients" },
      summary = "Unlock API key"
      )
  @Produces(
  { "application/vnd.api+json",
      "application/json;qs=0.9" } )
  public Response unlockClient( @Parameter( description = "The identification of the API key." )
  @PathParam( "apiKeyId" ) String apiKeyId )
  {
    // Same typed-identity lookup as lockClient.
    Optional<ApiKey> apiKey = apiKeyService.get().findApiKey( DefaultStringIdentity.identity( apiKeyId, ApiKey.class ) );

    if ( apiKey.isEmpty() )
    {
      return ErrorResponse.notFound().build().toResponse();
    }

    final ApiKey apiKeyToUnlock = apiKey.get();

    // Mirror of the lock case: an already unlocked key gets 200 and no update.
    if ( !apiKeyToUnlock.isLocked() )
    {
      return Response.ok().build();
    }

    // Like lockClient, the change only takes effect once it is persisted on the next line.
    apiKeyToUnlock.setLocked( false );

    apiKeyService.get().updateApiKey( apiKeyToUnlock );

    // 204 reports that the lock was removed, with no response body.
    return Response.noContent().build();
  }
}
