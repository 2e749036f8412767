/*
 * Exposes two REST endpoints: one starts a bulk token migration, and the other reports the state
 * of a running migration. The POST method maps the request body into a domain BulkTokenMigration
 * and asks the service to validate it. Only a valid migration is started; the returned status is
 * then turned into a JSON:API document and a 201 with a Location URI. The GET method wraps the
 * path value in a typed identity, looks the status up through the same service, and answers with
 * 404 when nothing is found. The service and URI info are fetched from their Providers at call
 * time rather than held as fixed instances.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.bulkchanges.token;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;

import com.taldezo.iam.admin.application.service.user.bulkchanges.token.UserBulkTokenMigrationService;
import com.taldezo.iam.admin.domain.model.user.bulkchanges.token.BulkTokenMigration;
import com.taldezo.iam.admin.domain.model.user.bulkchanges.token.BulkTokenMigrationStatus;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.bulkchanges.token.BulkTokenMigrationStatusDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.bulkchanges.token.BulkTokenMigrationRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.bulkchanges.token.BulkTokenMigrationStatusData;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.common.infrastructure.resource.Resources;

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
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Optional;

@Path("/bulk-changes/user/token/migration")
public class UserBulkTokenMigrationResource {

	/**
	 * These two are Providers, so the actual objects are obtained through get() while a request is
	 * handled, not while the resource is being constructed.
	 */
	private final Provider<ExternalUriInfo> uriInfo;
	private final Provider<UserBulkTokenMigrationService> service;
	private final RestMapper mapper;
	private final ValidationToErrorMapper errorMapper;

	@Inject
	public UserBulkTokenMigrationResource(
			Provider<ExternalUriInfo> uriInfo, Provider<UserBulkTokenMigrationService> service,
			RestMapper mapper, ValidationToErrorMapper errorMapper
	) {
		this.uriInfo = uriInfo;
		this.service = service;
		this.mapper = mapper;
		this.errorMapper = errorMapper;
	}

	@POST
	@Operation(
			tags = "Token Migration",
			summary = "Start bulk change",
			description = """
					Starts a token migration bulk change. The client can use the bulk change's ID to query the state and process of
					the bulk change. Note that bulk change processes are associated only with the
					session that was starting the bulk change.
					<div class="iam-resource-return">A response containing the status of the migration bulk change.</div>""",
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponse(
			responseCode = "201",
			description = "A new bulk change was started.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = BulkTokenMigrationStatusDataResourceDocument.class)),
					@Content(
							mediaType = "application/json",
							schema = @Schema(implementation = BulkTokenMigrationStatusDataResourceDocument.class))
			})
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Consumes({ "application/vnd.api+json", "application/json" })
	public Response startTokenMigrationBulkChange(
			@Valid @NotNull
			@Parameter(
					description = "The data for starting a token migration bulk change."
			) BulkTokenMigrationRequest tokenMigrationBulkChange
	) {
		// The request DTO is mapped into the domain type before any domain validation runs.
		// Body-level checks come only from @Valid and @NotNull on the parameter.
		BulkTokenMigration migration = mapper.map(tokenMigrationBulkChange, BulkTokenMigration.class);
		ValidationResult validation = service().validate(migration);
		// On failure the validation errors become the response and startTokenMigration is never
		// reached, so an invalid request starts nothing.
		if (!validation.isValid()) {
			return errorMapper.mapToResponse(validation.getErrors());
		}

		// The returned status carries the ID used both for the Location header and for later GET
		// /{migrationId} lookups.
		BulkTokenMigrationStatus status = service().startTokenMigration(migration);

		ResourceDocument<BulkTokenMigrationStatusData> document = mapper
				.forEntity(status, BulkTokenMigrationStatusData.class).toResourceDocument();
		// The answer is 201 Created, with a Location from uri(status) and the status document as
		// its body.
		return Response.created(uri(status)).entity(document).build();
	}

	@GET
	@Operation(
			tags = "Token Migration",
			summary = "Get state of bulk change",
			description = """
							Returns the state of the token migration bulk change.
							<div class="iam-resource-return">A resource document containing the status.</div>""",
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = "The response containing the state of the bulk change.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = BulkTokenMigrationStatusDataResourceDocument.class)),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = BulkTokenMigrationStatusDataResourceDocument.class))
					}),
			@ApiResponse(
					responseCode = "404",
					description = "If no such bulk change exists.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}) })
	@Path("/{migrationId}")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	public Response getMigrationState(
			@Parameter(description = "The ID of the migration for which to retrieve the state.")
			@PathParam("migrationId")
			String migrationId
	) {
		// The raw path string is wrapped as a BulkTokenMigrationStatus identity without any format
		// check here. Any value the service cannot find ends in the empty-Optional branch below.
		Optional<BulkTokenMigrationStatus> status = service().getTokenMigrationStatus(
				DefaultStringIdentity.identity(migrationId, BulkTokenMigrationStatus.class));
		if (status.isEmpty()) {
			// A missing migration becomes a plain not-found error document; no further detail is
			// added.
			return ErrorResponse.notFound().build().toResponse();
		}

		ResourceDocument<BulkTokenMigrationStatusData> document = mapper
				.forEntity(status.get(), BulkTokenMigrationStatusData.class).toResourceDocument();
		return Response.ok(document).build();
	}

	/**
	 * Each call goes through the Provider again, so the POST handler resolves the service twice:
	 * once for validate and once for startTokenMigration.
	 */
	private UserBulkTokenMigrationService service() {
		return service.get();
	}

	/**
	 * The URI is built from the ExternalUriInfo of the current call and this resource class, with
	 * the status ID passed to build as the path value.
	 */
	private URI uri(BulkTokenMigrationStatus status) {
		return Resources.uri(uriInfo.get(), UserBulkTokenMigrationResource.class).build(status.getId());
	}
}
