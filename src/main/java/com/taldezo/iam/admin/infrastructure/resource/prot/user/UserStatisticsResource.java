/*
 * Returns statistics for one user as a JSON:API resource document. The raw {userId} path value is
 * resolved to a UserId, the user is loaded from the user store bound under the name
 * MANAGED_USERS_STORE, and Orika maps the PersistentUser to UserStatisticsData. That data becomes
 * the attributes of a single resource whose id is the user's id value, answered with status 200.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserStatisticsDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserStatisticsData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

@Path("/users/{userId}/statistics")
public class UserStatisticsResource {

    /**
     * Orika facade that copies fields from PersistentUser into UserStatisticsData; which fields
     * are copied is decided by its mapping configuration, not here.
     */
    private final MapperFacade mapper;

    private final Provider<UserStore> userStoreProvider;

    private final Provider<UserIdResolver> userIdResolver;

    @Inject
    public UserStatisticsResource(MapperFacade mapper,
            @Named("MANAGED_USERS_STORE") Provider<UserStore> userStoreProvider,
            Provider<UserIdResolver> userIdResolver) {
        this.mapper = mapper;
        this.userStoreProvider = userStoreProvider;
        this.userIdResolver = userIdResolver;
    }

    @Operation(summary = "Get user statistics",
            description = """
                    Retrieves user statistics.
                    <div class="iam-resource-return">The requested user statistics.</div>""",
            tags = {"Users"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "The response contains the requested user statistics.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = UserStatisticsDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = UserStatisticsDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })})
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrieveStatistics(
            @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {

        // Same id resolution as the role resource, so both interpret the {userId} path value the
        // same way.
        final UserId userId = userIdResolver.get().resolve(userIdParam);
        // What happens for an unknown identity is decided by the store; this method performs no
        // null check before mapping.
        final PersistentUser persistentUser = userStoreProvider.get().getByIdentity(userId);
        // The resource id is the user's id value and the attributes are the mapped statistics; no
        // self link is added here, unlike the role documents.
        final ResourceDocument<UserStatisticsData> document = ResourceObject
                .builder(userId.getValue(), mapper.map(persistentUser, UserStatisticsData.class))
                .document();
        return Response.ok(document).build();
    }
}
