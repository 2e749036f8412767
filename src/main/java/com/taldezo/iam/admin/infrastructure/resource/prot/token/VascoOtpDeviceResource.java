/*
 * Serves the administrator REST endpoints for Vasco OTP devices. These endpoints read one device
 * or a filtered, paged list of devices, enable or disable a device, delete it, change its validity
 * period and synchronize it with two OTPs. Every endpoint that takes a device ID first looks the
 * device up through the management service and answers 404 before doing anything else. The
 * mutating endpoints then call the matching service method, and all of them except delete write
 * one helpdesk log entry per user assigned to the device. Read results are turned into JSON:API
 * documents by the shared RestMapper, and validation errors are turned into responses by the
 * ValidationToErrorMapper.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.token;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;
import ch.ergon.restal.jsonapi.parameter.FilterParameter;

import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceFilter;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceManagementService;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.VascoDeviceDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.VascoDeviceDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.SynchronizeVascoTokenRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.VascoDevicePatchRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoDeviceData;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.base.infrastructure.validation.SanitizedPageParameter;
import com.taldezo.iam.base.infrastructure.validation.ValidPageParameter;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import static com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId.vascoOtpDeviceId;

/**
 * Enable (POST) and disable (DELETE) share the sub-path {deviceId}/enable and are told apart only
 * by HTTP method, while delete (DELETE) and retrieve (GET) share {deviceId}, so renaming any of
 * these paths changes which method a request reaches.
 */
@Path("tokens/vasco-otp/devices")
public class VascoOtpDeviceResource {

	/**
	 * Used only as the example value in the OpenAPI annotations of retrieveDevice. It has no
	 * effect on the responses actually produced.
	 */
	private static final String VASCO_DEVICE_DATA_RESP_EXAMPLE = "{\n" +
		"	\"meta\": {\n" +
		"		\"type\": \"jsonapi.metadata.document\",\n" +
		"		\"timestamp\": \"2017-04-05T09:52:50.638+02:00\"\n" +
		"	},\n" +
		"	\"data\": {\n" +
		"		\"type\": \"token.vasco.device\",\n" +
		"		\"id\": \"2\",\n" +
		"		\"attributes\": {\n" +
		"			\"activationDate\": \"2017-04-05T09:51:27.636+02:00\",\n" +
		"			\"numberOfUsages\": 12,\n" +
		"			\"enabled\": true\n" +
		"		},\n" +
		"		\"relationships\": {\n" +
		"			\"assignees\": {\n" +
		"				\"data\": [\n" +
		"					{\n" +
		"						\"type\": \"user\",\n" +
		"						\"id\": \"233\"\n" +
		"					},\n" +
		"					{\n" +
		"						\"type\": \"user\",\n" +
		"						\"id\": \"19\"\n" +
		"					}\n" +
		"				]\n" +
		"			}\n" +
		"		}\n" +
		"	}\n" +
		"}\n";

	/**
	 * Each use calls get() again instead of keeping one service instance, so a single request may
	 * call get() several times.
	 */
	private final Provider<VascoOtpDeviceManagementService> service;
	private final HelpdeskLogger helpdeskLogger;
	private final RestMapper mapper;
	private final ValidationToErrorMapper errorMapper;

	/**
	 * All four collaborators arrive by constructor injection and are stored unchanged. The service
	 * is kept as a Provider, not resolved here.
	 */
	@Inject
	public VascoOtpDeviceResource(Provider<VascoOtpDeviceManagementService> service, HelpdeskLogger helpdeskLogger, RestMapper mapper,
								  ValidationToErrorMapper errorMapper) {
		this.service = service;
		this.helpdeskLogger = helpdeskLogger;
		this.mapper = mapper;
		this.errorMapper = errorMapper;
	}

	@ApiResponses(value = {
		@ApiResponse(
				responseCode = "204",
				description = "The device has been enabled."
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
				description = "The device with the given ID does not exist.",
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
	@Operation(
			tags = "Vasco OTP",
			summary = "Enable Vasco device",
			description = "Enables a Vasco device.\n<div class=\"iam-resource-return\">An empty response.</div>"
	)
	@POST
	@Path("{deviceId}/enable")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response enableDevice(@Parameter(description = "The ID of the requested device.")
								 @PathParam("deviceId") String deviceId) {
		// The existence check comes first, so an unknown ID returns 404 before any state change or
		// helpdesk logging happens.
		if (service.get().findDeviceById(vascoOtpDeviceId(deviceId)).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		service.get().enableDevice(vascoOtpDeviceId(deviceId));
		// The %s in the message is filled from the raw deviceId string passed as the trailing
		// argument. The ${authentee} and ${affectedUser} placeholders are handed to the helpdesk
		// logger as they are.
		logForEachAssignedUser(vascoOtpDeviceId(deviceId), "Administrator ${authentee} enabled Vasco-OTP device %s which affects user ${affectedUser}.", deviceId);
		return Response.noContent().build();
	}

	@ApiResponses(value = {
		@ApiResponse(
				responseCode = "204",
				description = "The device has been disabled."
		),
		@ApiResponse(
				responseCode = "404",
				description = "The device with the given ID does not exist.",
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
	@Operation(tags = "Vasco OTP", summary = "Disable Vasco device",
			   description = "Disables a Vasco device.\n<div class=\"iam-resource-return\">An empty response.</div>" )
	@Path("{deviceId}/enable")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response disableDevice(@Parameter(description = "The ID of the requested device.")
								  @PathParam("deviceId") String deviceId) {
		// Same guard as in enableDevice: a missing device yields 404 without calling
		// disableDevice.
		if (service.get().findDeviceById(vascoOtpDeviceId(deviceId)).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// Disabling happens before the log call, so the log helper's fresh lookup sees the device
		// after the change.
		service.get().disableDevice(vascoOtpDeviceId(deviceId));
		// Writes one entry per assigned user. A device with no assignees produces no helpdesk
		// entry at all.
		logForEachAssignedUser(vascoOtpDeviceId(deviceId), "Administrator ${authentee} disabled Vasco-OTP device %s which affects user ${affectedUser}.", deviceId);
		return Response.noContent().build();
	}

	@ApiResponses(value = {
			@ApiResponse(
					responseCode = "204",
					description = "The device has been deleted."
			),
			@ApiResponse(
					responseCode = "400",
					description = "The request was invalid or the device cannot be deleted." +
								  "\nbecause it is still assigned to at least one user.\n",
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
					description = "The device with the given ID does not exist.",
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
	@Operation(tags = "Vasco OTP", summary = "Delete Vasco device",
			   description = "Deletes a Vasco device.\n<div class=\"iam-resource-return\">An empty response</div>" )
	@Path("{deviceId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response deleteDevice(@Parameter(description = "The ID of the device to be deleted.")
								 @PathParam("deviceId") String deviceId) {
		// Only existence is checked here before the service is asked to delete. Unlike the other
		// mutating endpoints, no helpdesk entry is written.
		if (service.get().findDeviceById(vascoOtpDeviceId(deviceId)).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		service.get().deleteDevice(vascoOtpDeviceId(deviceId));
		// Success is an empty 204 response, matching the documented contract.
		return Response.noContent().build();
	}

	@ApiResponses(value = {
			@ApiResponse(
					responseCode = "200",
					description = "Retrieved Vasco device.",
					content = {
							@Content(
								mediaType = "application/vnd.api+json",
								schema = @Schema(implementation = VascoDeviceDataResourceDocument.class),
								examples = @ExampleObject(value = VASCO_DEVICE_DATA_RESP_EXAMPLE, name = "Vasco device with user assignment")
							),
							@Content(
								mediaType = "application/json",
								schema = @Schema(implementation = VascoDeviceDataResourceDocument.class),
								examples = @ExampleObject(value = VASCO_DEVICE_DATA_RESP_EXAMPLE, name = "Vasco device with user assignment")
							)
					}
			),
			@ApiResponse(
					responseCode = "404",
					description = "The device with the given ID does not exist.",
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
	@Path("{deviceId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(tags = "Vasco OTP", summary = "Get device by ID",
			   description = "Retrieves a specific Vasco device by ID.\n" +
							 "<p>\n" +
							 "Devices can be related to other objects by means of relationships.\n" +
							 "Such relationships (if available) are expressed by a \"relationships\" element within \"data\".\n" +
							 "A device can be either unassigned or assigned to a number of different users. This\n" +
							 "relationship is modeled in the \"assignees\" element.\n" +
							 "</p>\n" +
							 "<p>\n" +
							 "<tt>previous-device</tt> and <tt>next-device</tt> relationships are available on user-specific Vasco device\n" +
							 "endpoints only.\n" +
							 "</p>\n" +
							 "<p>\n" +
							 "See example response for more details.\n" +
							 "</p>\n" +
							 "<div class=\"iam-resource-return\">The requested Vasco device</div>"
	)
	public Response retrieveDevice(@Parameter(description = "The ID of the requested device.")
								   @PathParam("deviceId") String deviceId) {
		// Looks the device up once and reuses the result for both the 404 check and the mapping,
		// unlike the mutating endpoints, which look it up repeatedly.
		final Optional<VascoOtpDevice> device = service.get().findDeviceById(vascoOtpDeviceId(deviceId));

		if(device.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}

		// Converts the domain device into VascoDeviceData and wraps it in a JSON:API resource
		// document, which becomes the 200 body.
		final ResourceDocument<VascoDeviceData> document = mapper.forEntity(device.get(),
				VascoDeviceData.class).toResourceDocument();

		return Response.ok(document).build();
	}

	@ApiResponses(value = {
		@ApiResponse(
				responseCode = "204",
				description = "The device has been updated accordingly."
		),
		@ApiResponse(
				responseCode = "404",
				description = "The device with the given ID does not exist.",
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
	@PATCH
	@Path("{deviceId}")
	@Consumes({"application/vnd.api+json", "application/json"})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			tags = "Vasco OTP",
			summary = "Update Vasco device",
			description = "Updates a Vasco device.\n<div class=\"iam-resource-return\">nothing.</div>"
	)
	public Response updateDevice(@Parameter(description = "The ID of the device.")
								 @PathParam("deviceId") String deviceId,
								 @Parameter(description = "The attributes to be updated.")
								 @NotNull @Valid RequestDocument<VascoDevicePatchRequest> request) {
		// ensure presence of attributes object:
		RequestDocumentAttributesMissingException.checkAttributesPresent(request);

		// The attributes-presence check above runs before this lookup, so a body without an
		// attributes object is rejected even for an unknown device ID.
		if (service.get().findDeviceById(vascoOtpDeviceId(deviceId)).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		} else {
			// Validation gets both validFrom and validTo together, so the service can judge the
			// pair as a whole. requireNonNull fails fast if the attributes are absent, although
			// checkAttributesPresent has already enforced that.
			final ValidationResult result = service.get().validateDeviceValidityUpdate(vascoOtpDeviceId(deviceId),
					Objects.requireNonNull(request.getData().getAttributes()).getValidFrom(), request.getData().getAttributes().getValidTo());
			// If validation fails, the errors are mapped with the JSON:API attributes mapper and
			// returned. In that case the device is neither updated nor logged.
			if (!result.isValid()) {
				return errorMapper.withJsonApiAttributesMapper().mapToResponse(result.getErrors());
			}
			// Updates with the same validFrom and validTo that were just validated, read again
			// from the request.
			service.get().updateDeviceValidity(vascoOtpDeviceId(deviceId),
					request.getData().getAttributes().getValidFrom(), request.getData().getAttributes().getValidTo());
			// Logging comes after the update, so entries are written only when validation passed
			// and the update call returned normally.
			logForEachAssignedUser(vascoOtpDeviceId(deviceId), "Administrator ${authentee} updated validity of Vasco-OTP device %s which affects user ${affectedUser}.", deviceId);
			return Response.noContent().build();
		}
	}

	@ApiResponse(
			responseCode = "200",
			description = "Retrieved Vasco devices.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = VascoDeviceDataCollectionDocument.class)
					),
					@Content(
							mediaType = "application/json",
							schema = @Schema(implementation = VascoDeviceDataCollectionDocument.class)
					)
			}
	)
	@GET
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			tags = "Vasco OTP",
			summary = "List devices",
			description = "Retrieves all Vasco devices.\n" +
						  "<ul>\n" +
						  "<li><b>filter</b>: Restricts the set of devices to those matching the filter criteria.\n" +
						  "Allowed filter parameters are: <tt>enabled</tt> and <tt>assignedToUser</tt>.\n" +
						  "They are boolean parameters allowing <tt>true</tt> / <tt>false</tt> as values.\n" +
						  "AND filtering is supported, OR filtering is currently not supported.</li>\n" +
						  "</ul>\n" +
						  "<p>\n" +
						  "All devices returned by this endpoint also contain the <tt>assignees</tt>\n" +
						  "relationship if available on the specific device. An example can be found\n" +
						  "on the endpoint that retrieves a single device.\n" +
						  "</p>\n" +
						  "<div class=\"iam-resource-return\">A collection document with all Vasco devices.</div>"
	)
	public Response retrieveDevices(@Parameter(description = "Restricts the set of devices to those on the requested page.")
									@ValidPageParameter @BeanParam SanitizedPageParameter pageParameter,
									@Parameter(description = "See above")
									@BeanParam DocumentedFilterParameter filterParameter,
									@Parameter(extensions = @Extension(properties = {
											@ExtensionProperty(name = "x-internal", value = "true") }))
									@QueryParam("noLimit") boolean noLimit) {
		// Collects the filter criteria and paging from the query into one VascoOtpDeviceFilter,
		// which the service then uses to select devices.
		final VascoOtpDeviceFilter deviceFilter = new VascoOtpDeviceFilter();
		// Conditions from every disjunction are fed into the same filter object, so any OR
		// structure in the query is flattened into a plain sequence of calls.
		for(FilterParameter.Disjunction filter : filterParameter.parse()) {
			for (FilterParameter.Condition condition : filter.getConditions()) {
				// Only the properties enabled and assignedToUser are acted on. Any other property
				// name is skipped without an error.
				if(condition.getProperty().equals("enabled")) {
					// Boolean.parseBoolean returns true only for "true", in any letter case, so a
					// value such as "yes" or "1" filters for false.
					deviceFilter.filterEnabled(Boolean.parseBoolean(condition.getValue()));
				}
				if(condition.getProperty().equals("assignedToUser")) {
					deviceFilter.filterAssigned(Boolean.parseBoolean(condition.getValue()));
				}
			}
		}
		// A negative offset is clamped to 0, for example -5 becomes 0, while an offset of 20
		// passes through unchanged.
		deviceFilter.startIndex(Math.max(0, pageParameter.getOffset()));
		// When noLimit is true, maxCount is never called, so the page limit is ignored entirely.
		// This parameter is marked x-internal in the API documentation.
		if (!noLimit) {
			// A negative limit is clamped to 0 before it is passed on. Positive limits pass
			// through as they are.
			deviceFilter.maxCount(Math.max(0, pageParameter.getLimit()));
		}

		// The service applies the filter and returns the matching devices as a list.
		List<VascoOtpDevice> devices = service.get().getFilteredDevices(deviceFilter);

		// The list is mapped entity by entity into a JSON:API collection document. An empty list
		// yields an empty collection with status 200, not a 404.
		final CollectionDocument<VascoDeviceData> document = mapper.forEntities(devices,
				VascoDeviceData.class).toCollection();

		return Response.ok(document).build();
	}

	@ApiResponses(value = {
		@ApiResponse(
				responseCode = "204",
				description = "Synchronization successful."
		),
		@ApiResponse(
				responseCode = "400",
				description = "The request was invalid or the OTPs were incorrect.",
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
				description = "The device with the given ID does not exist.",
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
	@POST
	@Path("{deviceId}/synchronize")
	@Consumes({"application/json"})
	@Operation(tags = "Vasco OTP", summary = "Sync Vasco device",
			   description = "Synchronizes a Vasco device.\n<div class=\"iam-resource-return\">nothing.</div>" )
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response synchronize(@Parameter(description = "The ID of the device.")
								@PathParam("deviceId") String deviceId,
								@Parameter(description = "Contains the OTPs for synchronization.")
								@NotNull @Valid SynchronizeVascoTokenRequest request) {
		// As in the other per-device endpoints, an unknown device yields 404 and the OTPs in the
		// request are never used.
		if (service.get().findDeviceById(vascoOtpDeviceId(deviceId)).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		} else {
			// Both OTPs from the request go to the service, which reports success or failure as a
			// boolean instead of throwing.
			final boolean success = service.get().synchronizeDevice(vascoOtpDeviceId(deviceId),
					request.getOtp1(), request.getOtp2());
			// Both outcomes are written to the helpdesk log, so failed synchronization attempts
			// also show up for every assigned user.
			if (success) {
				logForEachAssignedUser(vascoOtpDeviceId(deviceId), "Administrator ${authentee} synchronized Vasco-OTP device %s which affects user ${affectedUser}.", deviceId);
				return Response.noContent().build();
			} else {
				// A failed synchronization returns a bare 400 response built without error
				// details, after the failure has been logged.
				logForEachAssignedUser(vascoOtpDeviceId(deviceId), "Administrator ${authentee} failed to synchronize Vasco-OTP device %s which affects user ${affectedUser}.", deviceId);
				return ErrorResponse.badRequest().build().toResponse();
			}
		}
	}

	/**
	 * Looks the device up again by ID. The Optional's stream yields zero or one device, and each
	 * of its assigned users receives one log call with the same message and parameters. If the
	 * device is absent by then, nothing is logged.
	 */
	private void logForEachAssignedUser(VascoOtpDeviceId deviceId, String message, Object... params) {
		service.get().findDeviceById(deviceId).stream()
				.flatMap(dev -> dev.getAssignedUsers().stream())
				.forEach(assignment -> helpdeskLogger.log(assignment.getUserId(), message, params));
	}
}
