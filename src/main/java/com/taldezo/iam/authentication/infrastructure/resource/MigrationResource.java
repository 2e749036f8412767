/*
 * Serves the migration-selection steps of an authentication flow: listing the available options,
 * selecting one by id, skipping and rejecting. Every endpoint obtains MigrationSelection from its
 * Provider, calls one method on it and turns the returned FlowResult into a Response. The listing
 * endpoint is the only one that needs the Orika MapperFacade, because it renders a collection of
 * option data through FlowResultToCollectionDocumentMapper. The other three hand the FlowResult to
 * FlowResultMapper directly, and the class keeps no state besides its three injected
 * collaborators.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.application.service.migration.MigrationSelection;
import com.taldezo.iam.authentication.domain.model.migration.MigrationSelectionOptions;
import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.MigrationSelectionOptionsDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.MigrationSelectionOptionsData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * REST resource handling migration requests.
 */
@Path("migration")
public final class MigrationResource {

    /**
     * Used only as the OpenAPI example value for both media types of the listing endpoint; it is
     * documentation text and is never parsed or returned at runtime. The migrationInfo block shows
     * the metadata that goes with the option list, and each data entry is one option identified by
     * its id, with empty attributes.
     */
    private static final String MIGRATION_OPTIONS_EXAMPLE = """
            {
            	"meta": {
            		"type": "jsonapi.metadata.document",
            		"timestamp": "2020-02-02T14:11:04.998+01:00",
            		"migrationInfo": {
            			"notAfter": "2020-02-06T09:00:00.000+01:00",
            			"rejectPossible": false,
            			"skipPossible": true
            		}
            	},
            	"data": [
            		{
            			"type": "authentication.migration.option",
            			"id": "CRONTO",
            			"attributes": {}
            		},
            		{
            			"type": "authentication.migration.option",
            			"id": "MTAN",
            			"attributes": {}
            		}
            	]
            }
            """;

    /**
     * Resolved with get() in every endpoint method, so this class holds no MigrationSelection
     * instance across requests.
     */
    private final Provider<MigrationSelection> migration;
    /**
     * Builds the Response for select, skip and reject, and is also handed to the collection mapper
     * for the listing endpoint.
     */
    private final FlowResultMapper mapper;
    /**
     * Needed only by retrieveOptions, where it converts MigrationSelectionOptions into
     * MigrationSelectionOptionsData.
     */
    private final MapperFacade mapperFacade;


    /**
     * Create a new resource instance for the supported migration endpoints.
     *
     * @param migration the migration selection service
     * @param mapper the result mapper
     * @param mapperFacade the orika mapper facade to map from domain object to data object
     */
    @Inject
    public MigrationResource(Provider<MigrationSelection> migration,
            FlowResultMapper mapper,
            MapperFacade mapperFacade) {
        // These are plain assignments; no collaborator is called during construction, so the
        // Provider is first resolved inside a request.
        this.migration = migration;
        this.mapper = mapper;
        this.mapperFacade = mapperFacade;
    }


    /**
     * Retrieve the available migrations options.
     */
    @ApiResponse(
            responseCode = "200",
            description = "Available migration selection options retrieved.",
            content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = MigrationSelectionOptionsDataCollectionDocument.class),
                            examples = { @ExampleObject(name = "Migration options with meta data",
                                    value = MIGRATION_OPTIONS_EXAMPLE) }),
                    @Content(mediaType = "application/json",
                            schema = @Schema(implementation = MigrationSelectionOptionsDataCollectionDocument.class),
                            examples = { @ExampleObject(name = "Migration options with meta data",
                                    value = MIGRATION_OPTIONS_EXAMPLE) })
            })
    @Deprecated
    @Operation(
            summary = "List options", tags = "Migration",
            description = """
                    > [!caution]
                    > This endpoint is deprecated. The migration options are returned as
                    <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>MIGRATION_SELECTION_REQUIRED</tt> next step code.
                    <p>Retrieves the available migration options the user can choose from to proceed in the migration process.
                    The metadata contains the migration information consisting of the migration date (if existing) and the
                    information whether the user may skip (skipPossible) or reject (rejectPossible) the migration. See examples
                    for more details.</p>
                    <div class="iam-resource-return">The available migration options.</div>""")
    @POST
    @Path("options/retrieve")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response retrieveOptions() {
        // Deprecated path: the annotations point clients to the options sent as an additional
        // attribute with the MIGRATION_SELECTION_REQUIRED next step, yet this endpoint still asks
        // the service for them on demand.
        FlowResult result = migration.get().retrieveOptions();

        // The factory combines the FlowResultMapper with Orika. The FlowResult's payload is taken
        // as MigrationSelectionOptions and mapped to MigrationSelectionOptionsData, and the final
        // identity lambda returns each element it receives unchanged, so no extra per-element
        // transformation is applied.
        return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
                .map(result, MigrationSelectionOptions.class, MigrationSelectionOptionsData.class, option -> option);
    }


    /**
     * Select a migration option.
     */
    @ApiResponses({
            // The 400 SELECTION_FAILED case is documented for an option id that the service does
            // not offer; this class does not inspect the id itself.
            @ApiResponse(
                    responseCode = "200",
                    description = "Selected the chosen step and requires next step actions.",
                    content = { @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)) }),
            @ApiResponse(responseCode = "400",
                    description = """
                            <div class="iam-error-code"><table>
                            <tr>
                            <td>SELECTION_FAILED</td>
                            <td>The selected option is not available.</td>
                            </tr>
                            </table>
                            </div>
                            """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    @Operation(
            summary = "Select option", tags = "Migration",
            description = """
                    Selects the given migration option if available.
                    <div class="iam-resource-return">The selected next step or an error if the option is invalid.</div>""")
    @POST
    @Path("options/{id}/select")
    @Consumes({ "application/json" })
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response selectOption(
            @Parameter(description = "migration option to select.")
            @PathParam("id")
            @Size(min = 1, max = 1000)
            String id) {

        // The path segment is wrapped unchanged with Option.of, and the @Size constraint declares
        // a length of 1 to 1000 characters. For example options/MTAN/select passes an option with
        // id MTAN.
        FlowResult result = migration.get().select(Option.of(id));
        return mapper.toResponse(result);
    }


    /**
     * Skip the migration.
     */
    @ApiResponse(
            responseCode = "200",
            description = "Skipped the migration.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
            })
    @Operation(summary = "Skip migration", tags = "Migration",
            description = """
                    Skips the migration for the moment. The user may migrate at a later time.
                    <div class="iam-resource-return">A success result if skipping the migration was successful.</div>""")
    @POST
    @Path("options/skip")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response skipMigration() {
        // Skip and reject differ only in the service method called. The documentation says
        // skipping leaves the migration open for later while rejecting is permanent, so swapping
        // the calls changes the user's outcome.
        FlowResult result = migration.get().skip();
        return mapper.toResponse(result);
    }


    /**
     * Reject the migration.
     */
    @ApiResponse(
            responseCode = "200",
            description = "Rejected the migration.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
            })
    @Operation(summary = "Reject migration", tags = "Migration",
            description = """
                    Permanently rejects the migration. The user stays on their current authentication method.
                    <div class="iam-resource-return">A success result if rejecting the migration was successful.</div>""")
    @POST
    @Path("options/reject")
    @Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response rejectMigration() {
        // Rejecting takes no body or id; the FlowResult from the service alone decides the
        // Response.
        FlowResult result = migration.get().reject();
        return mapper.toResponse(result);
    }

}
