/*
 * Exposes one user's Vasco OTP devices over JAX-RS and JSON:API: listing devices, reading one
 * device, reading, placing and cancelling activation-letter orders, direct printing, and setting a
 * device's previous or next device. Every handler first turns the userId path segment into a
 * UserId through UserIdResolver. It then calls VascoOtpUserDeviceService with that id's raw value
 * and, where a device is involved, a VascoOtpDeviceId wrapped from the deviceId segment. Read
 * handlers map the returned views to documents through RestMapper. Handlers that change state
 * write a helpdesk log entry only after the service call returns and answer 204 with no body. The
 * two relationship handlers check the request's type before any service call, and a failed check
 * is turned into a response by ValidationToErrorMapper.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;
import ch.ergon.restal.jsonapi.document.request.ToOneRelationshipDocument;

import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpUserDeviceService;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDeviceUserView;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserVascoDeviceDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserVascoDeviceDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.UserVascoTokenActivationLetterOrderStatusDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserVascoDeviceData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserVascoTokenActivationLetterOrderStatusData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId.vascoOtpDeviceId;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;

/**
 * All method paths below are relative to this one, so each handler gets both userId and deviceId
 * from the URL rather than from the request body.
 */
@Path("/users/{userId}/tokens/vasco-otp/devices")
public class UserVascoOtpDeviceResource {

	/**
	 * Sample single-device response shown in the OpenAPI docs of retrieveDevice; it shows the
	 * optional previous-device and next-device relationships, each pointing to another resource of
	 * type user.token.vasco.device.
	 */
	private static final String VASCO_DEVICE_RESP_EXAMPLE = """
			{
				"meta": {
					"type": "jsonapi.metadata.document",
					"timestamp": "2017-04-05T09:52:50.638+02:00"
				},
				"data": {
					"type": "user.token.vasco.device",
					"id": "2",
					"attributes": {
						"activationDate": "2017-04-05T09:51:27.636+02:00",
						"numberOfUsages": 12,
						"enabled": true
					},
					"relationships": {
						"previous-device": {
							"data": {
								"type": "user.token.vasco.device",
								"id": "1"
							}
						},
						"next-device": {
							"data": {
								"type": "user.token.vasco.device",
								"id": "3"
							}
						}
					}
				}
			}
			""";

	/**
	 * Sample body for both relationship PATCH endpoints: a resource identifier naming the device
	 * to link, of the one type that validateUserVascoType accepts.
	 */
	private static final String SET_PREV_NEXT_DEVICE_REQ_EXAMPLE = """
			{
				"data": {
					"type": "user.token.vasco.device",
					"id": "device1"
				}
			}
			""";

	/**
	 * Sample body for both relationship PATCH endpoints: null data, which the handlers turn into
	 * an empty Optional so the relationship is removed instead of set.
	 */
	private static final String REMOVE_DEVICE_REQ_EXAMPLE = """
			{
				"data": null
			}
			""";


	/**
	 * Held as a Provider and read through get() inside each handler, so the service instance is
	 * looked up per request rather than fixed when this resource is built.
	 */
	private final Provider<VascoOtpUserDeviceService> service;

	/**
	 * Writes the audit line for each changing operation, keyed by the affected user's UserId.
	 */
	private final HelpdeskLogger helpdeskLogger;
	/**
	 * Turns domain views into the JSON:API transfer types used in the read handlers.
	 */
	private final RestMapper mapper;
	/**
	 * Used only by the relationship handlers, to turn a failed type check into an error response.
	 */
	private final ValidationToErrorMapper errorMapper; 

	/**
	 * Like the service, fetched per call; every handler uses it first, before any other work.
	 */
	private final Provider<UserIdResolver> userIdResolver;

	/**
	 * Constructor injection; it only stores the five dependencies and calls none of them.
	 */
	@Inject
	public UserVascoOtpDeviceResource(
			Provider<VascoOtpUserDeviceService> service, HelpdeskLogger helpdeskLogger,
			RestMapper mapper, ValidationToErrorMapper errorMapper,
			Provider<UserIdResolver> userIdResolver) {
		this.service = service;
		this.helpdeskLogger = helpdeskLogger;
		this.mapper = mapper;
		this.errorMapper = errorMapper;
		this.userIdResolver = userIdResolver;
	}

	/**
	 * Lists all devices of one user as a JSON:API collection; the qs=0.9 on plain JSON means
	 * clients that accept both media types get application/vnd.api+json.
	 */
	@GET
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			description =
					"""
					Retrieves all Vasco devices assigned to the given user.
					<p>All devices returned by this endpoint also contain the <tt>previous-device</tt> and <tt>next-device</tt>
					relationships if available on the specific device. An example can be found on the endpoint that retrieves
					a single device.
					</p>
					<div class="iam-resource-return">A collection document with all Vasco devices of the user.</div>""",
			summary = "List assigned devices",
			tags = "Vasco OTP"
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Retrieved Vasco devices.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserVascoDeviceDataCollectionDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = UserVascoDeviceDataCollectionDocument.class))
					}
			),
			@ApiResponse(responseCode = "404", description = "The user does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
			)
	})
	public Response retrieveDevices(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
		// The raw path segment is not used directly; the resolver decides which UserId it means,
		// and only its getValue() reaches the service.
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// No device id is involved here; the service is asked for every device of the user at
		// once.
		final List<VascoOtpDeviceUserView> devices = service.get().getAllDevicesForUser(userId.getValue());
		// Each VascoOtpDeviceUserView becomes one UserVascoDeviceData entry, and the mapped
		// entities are wrapped in a single collection document.
		final CollectionDocument<UserVascoDeviceData> document = mapper.forEntities(devices, UserVascoDeviceData.class).toCollection();

		// Always 200 on the normal path; no handler in this class builds a 404 itself, so the
		// documented 404 outcomes come from outside these methods.
		return Response.ok(document).build();
	}

	/**
	 * Reads one device of the user; the response carries the same UserVascoDeviceData shape as a
	 * list entry, wrapped in a single resource document.
	 */
	@GET
	@Path("/{deviceId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			description =
					"""
					Retrieves a specific Vasco device assigned to the given user.
					<p>
					Devices can be related by a 'previous'/'next' relationship. I.e. a device can be succeeded by
					another device. When a "next" device is first used for authentication, its "previous" device is
					automatically disabled.
					This relationship (if available) is expressed by a "relationships" element within "data".
					The "relationships" element can contain a "next-device" and/or "previous-device" element
					that refers to a resource object. See response examples for more details.
					</p>
					<div class="iam-resource-return">The requested Vasco device</div>""",
			summary = "Get specific device",
			tags = "Vasco OTP"
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Retrieved Vasco device.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserVascoDeviceDataResourceDocument.class),
									examples = @ExampleObject(name = "Vasco device", value = VASCO_DEVICE_RESP_EXAMPLE)),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = UserVascoDeviceDataResourceDocument.class),
									examples = @ExampleObject(name = "Vasco device", value = VASCO_DEVICE_RESP_EXAMPLE))
					}
			),
			@ApiResponse(responseCode = "404", description = "The device or user with the given ID does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
			)
	})
	public Response retrieveDevice(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the requested device.") @PathParam("deviceId") String deviceId) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// The device is looked up by the pair of user value and device id, so the same deviceId
		// under another userId is a separate lookup.
		final VascoOtpDeviceUserView device = service.get().getUserDeviceById(userId.getValue(), vascoOtpDeviceId(deviceId));

		// Same mapping as the list endpoint, but toResourceDocument yields one top-level data
		// object instead of an array.
		final ResourceDocument<UserVascoDeviceData> document = mapper.forEntity(device, UserVascoDeviceData.class).toResourceDocument();
		return Response.ok(document).build();
	}

	/**
	 * Reports the letter order status for one device, taken from the same device view that
	 * retrieveDevice reads.
	 */
	@GET
	@Path("/{deviceId}/activation-letters/order")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			description =
					"""
					Retrieves the activation letter order status for this user and device.
					<div class="iam-resource-return">The activation letter order status.</div>""",
			summary = "Check order status",
			tags = "Vasco OTP"
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Retrieved the activation letter order status.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserVascoTokenActivationLetterOrderStatusDataResourceDocument.class)),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = UserVascoTokenActivationLetterOrderStatusDataResourceDocument.class))
					}
			),
			@ApiResponse(responseCode = "404", description = "The user or device does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
			)
	})
	public Response retrieveActivationLetterOrderStatus(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the device.") @PathParam("deviceId") String deviceId) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// Same lookup as in retrieveDevice; no separate status query is made.
		final VascoOtpDeviceUserView device = service.get().getUserDeviceById(userId.getValue(), vascoOtpDeviceId(deviceId));

		// The status is derived by mapping the device view to a different transfer type, so the
		// same device yields a different document than from retrieveDevice.
		final ResourceDocument<UserVascoTokenActivationLetterOrderStatusData> document =
				mapper.forEntity(device, UserVascoTokenActivationLetterOrderStatusData.class).toResourceDocument();
		return Response.ok(document).build();
	}

    /**
     * Places a letter order; the documented 400 for an existing order is not checked here, so any
     * such check happens within orderLetter.
     */
    @POST
    @Path("/{deviceId}/activation-letters/order")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			description =
					"""
					Orders a new activation letter for this user and device.
					<div class="iam-resource-return">An empty response.</div>""",
			summary = "Order activation letter",
			tags = "Vasco OTP"
	)
	@ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "A new activation letter has been ordered."),
            @ApiResponse(responseCode = "400", description = "An activation letter is already ordered.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
            ),
            @ApiResponse(responseCode = "404", description = "The user or device does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
            )
    })
    public Response orderActivationLetter(
            @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @Parameter(description = "The ID of the device.") @PathParam("deviceId") String deviceId) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// The service call comes first; if it throws, the log line below is never written, so the
		// helpdesk log records only orders that went through.
		service.get().orderLetter(userId.getValue(), vascoOtpDeviceId(deviceId));

		// The %s receives the quoted device id, while the ${authentee} and ${affectedUser} markers
		// are passed on to the logger unchanged, together with the UserId.
		helpdeskLogger.log(userId, "Administrator ${authentee} ordered a Vasco-OTP activation letter of device %s for user ${affectedUser}.", quote(deviceId));

		// 204 carries no entity, which matches the empty response promised in the operation
		// description.
		return Response.noContent().build();
    }

	/**
	 * Cancels a placed letter order through DELETE on the same path that GET reads and POST
	 * creates.
	 */
	@DELETE
	@Path("/{deviceId}/activation-letters/order")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			description =
					"""
					Cancels the order of an activation letter for this user and device.
					<div class="iam-resource-return">An empty response.</div>""",
			summary = "Cancel letter order",
			tags = "Vasco OTP"
	)
	@ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "The order has been cancelled."),
            @ApiResponse(responseCode = "400", description = "No activation letter is currently ordered.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
            ),
            @ApiResponse(responseCode = "404", description = "The user or device does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
            )
    })
	public Response unorderActivationLetter(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the device.") @PathParam("deviceId") String deviceId) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// As with ordering, any check that an order exists is left to the service call; this
		// method does no check of its own.
		service.get().cancelLetterOrder(userId.getValue(), vascoOtpDeviceId(deviceId));

		// Logged only after cancelLetterOrder returns normally, and with the same placeholder
		// scheme as the order message.
		helpdeskLogger.log(userId, "Administrator ${authentee} cancelled the Vasco-OTP activation letter order of device %s for user ${affectedUser}.", quote(deviceId));

		return Response.noContent().build();
	}

	@POST
	@Path("/{deviceId}/activation-letters/send-directly")
	@Operation(
			description =
					"""
					Directly sends (prints) an activation letter (if configured).
					<div class="iam-resource-return">nothing</div>""",
			summary = "Send activation letter",
			tags = "Vasco OTP"
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The request was successfully processed."),
			@ApiResponse(responseCode = "404", description = "The user or device does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
			),
			@ApiResponse(responseCode = "501", description = "If \"direct print\" is not configured.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
			)
	})
	public Response directPrintActivationLetter(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of the device.") @PathParam("deviceId") String deviceId) {
		final UserId userId = userIdResolver.get().resolve(userIdParam);
		// The documented 501 when direct print is not configured has no branch here, so it can
		// only come out of this call.
		service.get().directPrintLetter(userId.getValue(), vascoOtpDeviceId(deviceId));

		// Audit entry written after a successful print request, keyed by the resolved user.
		helpdeskLogger.log(userId, "Administrator ${authentee} directly printed the Vasco-OTP activation letter of device %s for user ${affectedUser}.", quote(deviceId));

		return Response.noContent().build();
	}


	/**
	 * Sets or clears the previous device of deviceId; JAX-RS treats this path the same with or
	 * without a leading slash, so it matches like the others.
	 */
	@PATCH
	@Path("{deviceId}/relationships/previous-device")
	@Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			description =
					"""
					Assigns/unassigns previous device.
					Assigns the device identified by the supplied ID as 'previous device' of this device.
					If <tt>data</tt> is set to <tt>null</tt>, the 'previous device' relationship is removed from
					this device.
					<p>
					The <tt>data</tt> element must be a <i>resource identifier</i> of type <tt>user.token.vasco.device</tt> or <tt>null</tt>.
					See example request for more details.
					</p>
					<div class="iam-resource-return">empty response</div>""",
			summary = "Assign previous device",
			tags = "Vasco OTP"
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The relationship has been updated accordingly."),
			@ApiResponse(responseCode = "404", description = "At least one of the involved devices was not found.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
			)
	})
	public Response setPreviousDevice(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of this device.") @PathParam("deviceId") String deviceId,
			@Valid @NotNull @RequestBody(description = "Contains the ID of the 'previous device'.", content =
					{
		                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref="#/components/schemas/ToOneRelationshipDocumentSchema"),
								examples = {
								   @ExampleObject(name = "Set device1 as previous device", value = SET_PREV_NEXT_DEVICE_REQ_EXAMPLE,
										   description = "Example request to set device1 as previous device"),
								   @ExampleObject(name = "Remove previous device", value = REMOVE_DEVICE_REQ_EXAMPLE,
										   description = "Example request to remove the previous device"),
							    }
							),
		                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref="#/components/schemas/ToOneRelationshipDocumentSchema"),
							            examples = {
									        @ExampleObject(name = "assignExample", value = SET_PREV_NEXT_DEVICE_REQ_EXAMPLE),
									        @ExampleObject(name = "removeAssignmentExample", value = REMOVE_DEVICE_REQ_EXAMPLE)
								        }
							)
                    })
			ToOneRelationshipDocument request) {

		// The user is resolved before the body is checked, so resolution happens even for a
		// request whose type check then fails.
		final UserId userId = userIdResolver.get().resolve(userIdParam);

		// Only the type is checked here; data may be null, which is valid and means removal.
		final ValidationResult validationResult = validateUserVascoType(request.getData());
		if (!validationResult.isValid()) {
			// Early return: on a wrong type the service is not called and nothing is logged.
			return errorMapper.mapToResponse(validationResult.getErrors());
		}

		// Maps the body to an optional device id:
		// {"data":{"type":"user.token.vasco.device","id":"device1"}} gives Optional of
		// vascoOtpDeviceId("device1"), while {"data":null} gives Optional.empty().
		final Optional<VascoOtpDeviceId> prevDeviceId = Optional.ofNullable(request.getData()).map(ResourceIdentifier::getId).map(VascoOtpDeviceId::vascoOtpDeviceId);
		// One service call covers both cases; the Optional tells it whether to assign the named
		// device or remove the relationship.
		service.get().setPreviousDevice(userId.getValue(), vascoOtpDeviceId(deviceId), prevDeviceId);

		// The log names only the device whose relationship changed, not the device that was linked
		// or unlinked.
		helpdeskLogger.log(userId, "Administrator ${authentee} updated the previous-device relationship of of Vasco-OTP %s for user ${affectedUser}.", quote(deviceId));

		return Response.noContent().build();
	}

	/**
	 * Checks that the resource identifier, if present, has the type <tt>user.token.vasco.device</tt>.
	 *
	 * @param ri the resource identifier, may be null
	 * @return a valid result if null or of the expected type, an invalid result otherwise
	 */
	private static ValidationResult validateUserVascoType(ResourceIdentifier ri) {
		// Example: type user.token.vasco.device passes; any other type, such as user, fails; a
		// null identifier skips the check and is valid.
		if (ri != null && !ri.getType().equals("user.token.vasco.device")) {
			// The error points at /data/type with INVALID_VALUE, so the mapped response shows
			// which field of the body was rejected.
			return ValidationResult.invalid(ValidatorError.validatorError("/data/type", GenericError.INVALID_VALUE));
		}
		// Reached for null data too, so a removal request always passes this check.
		return ValidationResult.valid();
	}

	/**
	 * Mirror of setPreviousDevice for the next-device relationship: same validation, same
	 * null-means-remove rule, but it calls setNextDevice on the service.
	 */
	@PATCH
	@Path("{deviceId}/relationships/next-device")
	@Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Operation(
			description =
					"""
					Assigns/unassigns next device.
					Assigns the device identified by the supplied ID as 'next device' of this device.
					If <tt>data</tt> is set to <tt>null</tt>, the 'next device' relationship is removed from
					this device.
					<p>
					The <tt>data</tt> element must be a <i>resource identifier</i> of type <tt>user.token.vasco.device</tt> or <tt>null</tt>.
					See example requests for more details.
					</p>
					<div class="iam-resource-return">empty response</div>""",
			summary = "Assign next device",
			tags = "Vasco OTP"
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "The relationship has been updated accordingly."),
			@ApiResponse(responseCode = "404", description = "At least one of the involved devices was not found.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					}
			)
	})
	public Response setNextDevice(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
			@Parameter(description = "The ID of this device.") @PathParam("deviceId") String deviceId,
			@NotNull @Valid @RequestBody(description = "Contains the ID of the 'next device'.", content =
					{
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref="#/components/schemas/ToOneRelationshipDocumentSchema"),
							         examples = {
							            @ExampleObject(name = "Set device1 as next device", value = SET_PREV_NEXT_DEVICE_REQ_EXAMPLE, description = "Example request to set device1 as next device."),
							            @ExampleObject(name = "Remove next device", value = REMOVE_DEVICE_REQ_EXAMPLE, description = "Example request to remove the next device.")
						         }
							),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref="#/components/schemas/ToOneRelationshipDocumentSchema"),
									        examples = {
										       @ExampleObject(name = "Set device1 as next device", value = SET_PREV_NEXT_DEVICE_REQ_EXAMPLE, description = "Example request to set device1 as next device."),
										       @ExampleObject(name = "Remove next device", value = REMOVE_DEVICE_REQ_EXAMPLE, description = "Example request to remove the next device.")
									      }
							)
                    })
			ToOneRelationshipDocument request) {

		// Resolved first, as in setPreviousDevice, before the body's type is checked.
		final UserId userId = userIdResolver.get().resolve(userIdParam);

		// Shares validateUserVascoType with the previous-device handler, so both relationships
		// accept exactly one resource type.
		final ValidationResult validationResult = validateUserVascoType(request.getData());
		if (!validationResult.isValid()) {
			// A wrong type ends the request here, without a service call or a log entry.
			return errorMapper.mapToResponse(validationResult.getErrors());
		}

		// Same mapping as for the previous device: null data gives an empty Optional, otherwise
		// the identifier's id is wrapped as a VascoOtpDeviceId.
		final Optional<VascoOtpDeviceId> nextDeviceId = Optional.ofNullable(request.getData()).map(ResourceIdentifier::getId).map(VascoOtpDeviceId::vascoOtpDeviceId);
		// The path device is the one being changed; the Optional names its successor, or is empty
		// to clear it.
		service.get().setNextDevice(userId.getValue(), vascoOtpDeviceId(deviceId), nextDeviceId);

		// Written only after setNextDevice returns normally; the message names the changed device
		// only.
		helpdeskLogger.log(userId, "Administrator ${authentee} updated the next-device relationship of of Vasco-OTP %s for user ${affectedUser}.", quote(deviceId));

		// 204 for both assignment and removal; the caller cannot tell from the response which of
		// the two took place.
		return Response.noContent().build();
	}

}
