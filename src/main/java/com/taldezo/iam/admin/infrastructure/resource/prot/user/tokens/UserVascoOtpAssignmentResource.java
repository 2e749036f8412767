/*
 * Exposes a user's to-many relationship to Vasco OTP devices as a REST endpoint, with a POST that
 * adds or updates assignments and a DELETE that removes them. Both handlers follow the same path.
 * They resolve the user from the path, check the JSON:API document against the type
 * token.vasco.device, turn each resource identifier into a device id and call the service through
 * its Provider. They then write a helpdesk log entry and answer 204 with no body. POST also reads
 * optional meta values and has the service validate the whole list before adding anything, mapping
 * those errors to 400 with pointers into the request array.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;
import ch.ergon.restal.jsonapi.document.request.ToManyRelationshipDocument;

import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpAssignParameters;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpUserDeviceService;
import com.taldezo.iam.admin.infrastructure.RelationshipDocumentValidator;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiResourceIdentifierArrayFieldMapper;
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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId.vascoOtpDeviceId;
import static java.util.stream.Collectors.joining;

/**
 * Both handlers share this relationship path and differ only by HTTP method; the userId segment
 * arrives as a raw string and is resolved inside each handler.
 */
@Path("/users/{userId}/relationships/assigned-vasco-otp-devices")
public class UserVascoOtpAssignmentResource {

    /**
     * Used only as an annotation attribute, so it must stay a compile-time constant. It shows one
     * identifier without meta and one carrying both meta keys that getMetaByKey reads.
     */
    private static final String ADD_DEVICE_REQ_EXAMPLE = "{\n" +
            "\t\"data\": [\n" +
            "\t\t{\n" +
            "\t\t\t\"type\": \"token.vasco.device\",\n" +
            "\t\t\t\"id\": \"13\"\n" +
            "\t\t},\n" +
            "\t\t{\n" +
            "\t\t\t\"type\": \"token.vasco.device\",\n" +
            "\t\t\t\"id\": \"14\",\n" +
            "\t\t\t\"meta\": {\n" +
            "\t\t\t\t\"comment\": \"comment to assignment.\",\n" +
            "\t\t\t\t\"additionalInformation\": \"additional information to assignment.\"\n" +
            "\t\t\t}\n" +
            "\t\t}\n" +
            "\t]\n" +
            "}\n";
    /**
     * Carries no meta block because the DELETE handler reads nothing but each identifier's id.
     */
    private static final String DELETE_DEVICE_REQ_EXAMPLE = "{\n" +
            "\t\"data\": [\n" +
            "\t\t{\n" +
            "\t\t\t\"type\": \"token.vasco.device\",\n" +
            "\t\t\t\"id\": \"13\"\n" +
            "\t\t},\n" +
            "\t\t{\n" +
            "\t\t\t\"type\": \"token.vasco.device\",\n" +
            "\t\t\t\"id\": \"14\"\n" +
            "\t\t}\n" +
            "\t]\n" +
            "}\n";
    /**
     * Held as a Provider and looked up with get() at each use, so the POST handler fetches the
     * service twice, once to validate and once to add.
     */
    private final Provider<VascoOtpUserDeviceService> service;
    private final HelpdeskLogger helpdeskLogger;
    /**
     * Used in two ways: directly for document-shape errors, and configured with status 400 and a
     * field-to-pointer mapper for service validation errors.
     */
    private final ValidationToErrorMapper errorMapper;
    private final Provider<UserIdResolver> userIdResolver;

    @Inject
    public UserVascoOtpAssignmentResource(Provider<VascoOtpUserDeviceService> service,
            HelpdeskLogger helpdeskLogger,
            ValidationToErrorMapper errorMapper,
            Provider<UserIdResolver> userIdResolver) {
        // Fields are assigned once here and never reassigned, so the resource keeps no per-request
        // state.
        this.service = service;
        this.helpdeskLogger = helpdeskLogger;
        this.errorMapper = errorMapper;
        this.userIdResolver = userIdResolver;
    }

    /**
     * {@code POST /users/{userId}/relationships/assigned-vasco-otp-devices}
     */
    @POST
    @Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
    @Operation(summary = "Assign OTP devices",
            description = "Assigns additional Vasco OTP devices to the user.\n"
                    + "Assigns the devices identified by the supplied ID(s) in addition to the already assigned ones to\n"
                    + "this user (identified by the given ID).\n"
                    + "Existing assignments are updated with new \"comment\" and \"additionalInfo\".\n"
                    + "<p>\n"
                    + "The data array must contain resource identifiers of type <tt>token.vasco.device</tt> only.\n"
                    + "</p>\n"
                    + "<p>\n"
                    + "Depending on the configuration, the following key/value pairs can or must be supplied\n"
                    + "in the <tt>meta</tt> element of a resource identifier:\n"
                    + "<ul>\n"
                    + "<li><tt>comment</tt>: a comment for this assignment</li>\n"
                    + "<li><tt>additionalInformation</tt>: a valid identifier (according to configuration)</li>\n"
                    + "</ul>\n"
                    + "</p>\n"
                    + "<p>\n"
                    + "See example request on how to assign devices with serial numbers <tt>13</tt> and <tt>14</tt> to the user.\n"
                    + "</p>\n"
                    + "<div class=\"iam-resource-return\">empty response</div>",
            tags = "Vasco OTP")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "The device relationships have been added to the user."),
            @ApiResponse(responseCode = "400", description = "The request was invalid or assignment(s) cannot be added.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            }),
            @ApiResponse(responseCode = "404", description = "There is no user with the given ID.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            })
    })
    @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
    public Response addDeviceAssignments(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @RequestBody(description = "The device identifiers.",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(
                                            ref = "#/components/schemas/ToManyRelationshipDocumentOverride"),
                                    examples = @ExampleObject(name = "Token assignment",
                                            value = ADD_DEVICE_REQ_EXAMPLE)),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "#/components/schemas/ToManyRelationshipDocumentOverride"),
                                    examples = @ExampleObject(name = "Token assignment",
                                            value = ADD_DEVICE_REQ_EXAMPLE))
                    })
            @NotNull @Valid ToManyRelationshipDocument request) {

        // The path value is resolved before the body is inspected, and its getValue() is then
        // copied into every assignment built below.
        UserId userId = userIdResolver.get().resolve(userIdParam);

        // Checks the document against the expected type token.vasco.device. These errors go
        // through the mapper without an explicit status, unlike the service errors further down,
        // which are forced to 400.
        ValidationResult validationResult = RelationshipDocumentValidator.validateRequestDocument(request,
                "token.vasco.device");
        if (!validationResult.isValid()) {
            return errorMapper.mapToResponse(validationResult.getErrors());
        }

        // Builds one parameter object per identifier, in request order and without removing
        // duplicates. Note the argument order: additionalInformation comes before comment. With
        // the add example, device 13 gets two empty Optionals, while device 14 gets both texts
        // present.
        List<VascoOtpAssignParameters> assignments = request.getData().stream()
                .map(ri -> new VascoOtpAssignParameters(
                        userId.getValue(),
                        vascoOtpDeviceId(ri.getId()),
                        getMetaByKey(ri, "additionalInformation"),
                        getMetaByKey(ri, "comment")))
                .collect(Collectors.toList());

        // The add call below is reached only when validation of the entire list passes. On
        // failure, error fields such as deviceId or comment are translated into pointers at the
        // matching entry of the request's data array.
        ValidationResult result = service.get().validateAssignments(assignments);
        if (!result.isValid()) {
            return errorMapper.withStatus(Response.Status.BAD_REQUEST)
                    .withFieldToSourcePointerMapper(resourceIdentifierFieldMapper())
                    .mapToResponse(result.getErrors());
        }
        // Only the returned list is treated as assignments actually added or updated; it decides
        // which log message is written, while the response stays 204 either way.
        List<VascoOtpAssignParameters> validAssignments = service.get().addMultipleAssignments(assignments);
        // Logging happens after the service call, so a failed add leaves no helpdesk entry.
        logAssignments(userId, validAssignments, assignments);

        return Response.noContent().build();
    }

    /**
     * An empty result is logged as an attempt to assign devices already assigned, listing every
     * requested id as ignored. Otherwise only the returned ids are listed, and requested entries
     * that were not returned go unmentioned. The ${...} placeholders are passed through unchanged
     * to the logger, and %s receives the joined id list.
     */
    private void logAssignments(UserId userId, List<VascoOtpAssignParameters> validAssignments,
            List<VascoOtpAssignParameters> assignments) {
        if (validAssignments.isEmpty()) {
            helpdeskLogger.log(userId,
                    "Administrator ${authentee} tried to assign already assigned Vasco-OTP devices to user ${affectedUser}. "
                            + "Assignments of the following devices are ignored: %s", deviceIdsFromAssignment(assignments));
        } else {
            helpdeskLogger.log(userId,
                    "Administrator ${authentee} added or updated the assignments of the following Vasco-OTP devices to user ${affectedUser}: %s",
                    deviceIdsFromAssignment(validAssignments));
        }
    }

    /**
     * Joins each device id's asString() with ", ", so ids whose strings are 13 and 14 yield "13,
     * 14", and an empty list yields an empty string.
     */
    private String deviceIdsFromAssignment(List<VascoOtpAssignParameters> assignments) {
        return assignments.stream().map(a -> a.getDeviceId().asString()).collect(joining(", "));
    }

    /**
     * {@code DELETE /users/{userId}/relationships/assigned-vasco-otp-devices}
     */
    @DELETE
    @Operation(summary = "Remove OTP devices",
            description = "Removes Vasco OTP device assignments from the user.\n"
                    + "Removes device assignments identified by the supplied ID(s) from\n"
                    + "the user (identified by the given ID).\n"
                    + "<p>\n"
                    + "The data array must contain resource identifiers of type <tt>token.vasco.device</tt> only. See examples for more details.\n"
                    + "</p>\n"
                    + "<div class=\"iam-resource-return\">empty response</div>",
            tags = "Vasco OTP")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "The device relationships have been removed from the user."),
            @ApiResponse(responseCode = "400", description = "The request was invalid.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            }),
            @ApiResponse(responseCode = "404", description = "There is no user with the given ID.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
            })
    })
    @Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
    @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
    public Response deleteDeviceAssignment(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @RequestBody(description = "The device identifiers.",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "#/components/schemas/ToManyRelationshipDocumentOverride"),
                                    examples = @ExampleObject(name = "Unassign devices with serial numbers <tt>13</tt> and <tt>14</tt> from the user",
                                            value = DELETE_DEVICE_REQ_EXAMPLE)),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "#/components/schemas/ToManyRelationshipDocumentOverride"),
                                    examples = @ExampleObject(name = "Unassign devices with serial numbers <tt>13</tt> and <tt>14</tt> from the user",
                                            value = DELETE_DEVICE_REQ_EXAMPLE))
                    })
            @NotNull @Valid ToManyRelationshipDocument request) {

        // Same resolution step as in the POST handler; the resolved value is passed to the service
        // as the owner of the assignments to remove.
        UserId userId = userIdResolver.get().resolve(userIdParam);

        // Same document and type check as for POST. No service-side validation follows it here, so
        // a well-formed document goes straight to the unassign call.
        ValidationResult validationResult = RelationshipDocumentValidator.validateRequestDocument(request,
                "token.vasco.device");
        if (!validationResult.isValid()) {
            return errorMapper.mapToResponse(validationResult.getErrors());
        }

        // Only ids are read; any meta on the identifiers is ignored for removal.
        List<VascoOtpDeviceId> deviceIds = request.getData().stream()
                .map(ri -> vascoOtpDeviceId(ri.getId()))
                .collect(Collectors.toList());
        // All ids are handed over in one call; the handler neither inspects a result nor
        // distinguishes devices that were assigned from those that were not.
        service.get().unassignMultipleDevices(userId.getValue(), deviceIds);

        // The logged ids come straight from the request document rather than from a service
        // result, so every requested id is listed once the call returns.
        helpdeskLogger.log(userId, "Administrator ${authentee} unassigned the following Vasco-OTP devices from user ${affectedUser}: %s",
                deviceIdsFromRequest(request));

        // Reached only when the unassign call returns normally; the response carries no body.
        return Response.noContent().build();
    }

    /**
     * Joins the raw identifier strings in request order with ", ", including any duplicates sent
     * by the client.
     */
    private String deviceIdsFromRequest(ToManyRelationshipDocument request) {
        return request.getData().stream()
                .map(ResourceIdentifier::getId)
                .collect(joining(", "));
    }

    /**
     * These keys must match the literals passed to getMetaByKey in the POST handler. Otherwise
     * error pointers and read values would refer to different meta fields.
     */
    private static final String COMMENT_META_KEY = "comment";
    private static final String ADDITIONAL_INFORMATION_META_KEY = "additionalInformation";

    /**
     * Builds a fresh mapper on each failing POST. It tells the mapper that an error on the field
     * deviceId belongs to an identifier's id, and that comment and additionalInformation are meta
     * fields of that identifier.
     */
    private static JsonApiResourceIdentifierArrayFieldMapper resourceIdentifierFieldMapper() {
        return JsonApiResourceIdentifierArrayFieldMapper.builder()
                .idFieldName("deviceId")
                .supportedMetaField(COMMENT_META_KEY)
                .supportedMetaField(ADDITIONAL_INFORMATION_META_KEY)
                .build();
    }

    /**
     * Returns empty when the identifier has no meta, when its value map is null or when the key is
     * absent, because Optional.map turns a null lookup into empty. A value present under the key
     * is cast to String, so a non-text value ends in a ClassCastException rather than an empty
     * result.
     */
    private static Optional<String> getMetaByKey(ResourceIdentifier ri, String key) {
        return Optional.ofNullable(ri.getMeta()).filter(meta -> meta.getValues() != null)
                .map(meta -> (String) meta.getValues().get(key));
    }

}
