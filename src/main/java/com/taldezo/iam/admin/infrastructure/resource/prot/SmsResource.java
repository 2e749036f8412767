/*
 * Exposes the SMS service over REST: a POST builds an Sms from the request attributes, checks it
 * with the service, sends it and answers 400, 204 or 201. On 201 the JSON:API document carries an
 * 'sms.status' relationship whose link points at the GET endpoint of this same class, which looks
 * up the delivery status for that message ID and maps it to a transfer object. Both endpoints get
 * the service through smsService(), which resolves the injected provider on every call, so whether
 * a service is configured is decided per request rather than at construction.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.document.data.Relationship;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.SmsDeliveryStatusDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.SmsSendConfirmationResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.SmsSendRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.SmsDeliveryStatusData;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.common.domain.model.sms.SmsMessageId;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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

import ma.glasnost.orika.MapperFacade;

/**
 * Send SMS for example for validating  Mobile Transaction Authentication Numbers (mTAN).
 */
@Path("/sms")
public class SmsResource {
    private static final ELogger LOG = ELoggerFactory.getLogger(SmsResource.class);

    /**
     * An empty Optional from this provider means no SMS service is configured; smsService() then
     * hands it to ServiceConfigurationException.checkPresent instead of returning a service.
     */
    private final Provider<Optional<SmsService>> smsService;
    private final MapperFacade mapper;
    /**
     * Supplies the externally visible base URI used to build the absolute status link in sendSms.
     */
    private final Provider<ExternalUriInfo> uriInfo;

    @Inject
    public SmsResource(Provider<Optional<SmsService>> smsService, MapperFacade mapper, Provider<ExternalUriInfo> uriInfo) {
        this.smsService = smsService;
        this.mapper = mapper;
        this.uriInfo = uriInfo;
    }

    /**
     * Validation always runs before sending, so content the service rejects is answered with 400
     * and never reaches send(); the operation docs list 501 for the case where the service is not
     * configured.
     */
    @POST
    @Operation(summary = "Send SMS", description = """
            Sends an SMS.
            <div class="iam-resource-return">If the service can determine a message ID for the SMS being sent, the resulting
             document contains a relationship with key 'sms.status' which is a link that allows to
             retrieve the status of the SMS.</div>""", tags = {"SMS/mTAN"})
    @Consumes({"application/vnd.api+json", "application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "The SMS was sent successfully.", content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = SmsSendConfirmationResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = SmsSendConfirmationResourceDocument.class))
            }),
            @ApiResponse(responseCode = "204", description = "The SMS was sent successfully, but no tracking message ID is available."),
            @ApiResponse(responseCode = "400", description = """
                    The content of the send request is invalid (e.g. malformed phone number or originator).
                    An originator is only allowed and required if the configuration did not already define one.
                    """,
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }
            ),
            @ApiResponse(responseCode = "501", description = "The SMS service is not configured.")
    })

    public Response sendSms(@Parameter(description = "The request for sending an SMS.") @NotNull @Valid
                            RequestDocument<SmsSendRequest> smsSendRequestDocument) {

        // Unwraps the request attributes through a helper that checks they are present before any
        // of them is read below.
        SmsSendRequest attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(smsSendRequestDocument);
        Sms sms = Sms.builder()
                .originator(attributes.getOriginator())
                .phoneNumber(attributes.getPhoneNumber())
                .message(attributes.getMessage())
                .flashMessage(attributes.getIsFlash())
                .build();

        // smsService() is resolved here and again for send(), so an unconfigured service already
        // fails at this check, before any SMS is built into a send attempt.
        if (!smsService().isValid(sms)) {
            LOG.info("The SMS content violates the requirements of the REST API and cannot be sent.");
            // The 400 body comes from the shared ErrorResponse builder with no details of which
            // field failed; the reason only goes to the info log.
            return ErrorResponse.badRequest().build().toResponse();
        }
        SmsMessageId id = smsService().send(sms);
        // A send can succeed without a tracking ID; that case is answered with 204 and no body, so
        // no status link can be offered.
        if (!id.exists()) {
            return Response.noContent().build();
        }
        // return document with a link to query the delivery status
        ResourceObject.Builder<Void> builder = ResourceObject.builder("sms.send.confirmation", id.getId());
        // Appends the message ID to the URI the Resources helper builds for this class, so for ID
        // abc the link ends in /abc, which matches the {messageId} path served by
        // getDeliveryStatus.
        URI related = Resources.uri(uriInfo.get(), SmsResource.class).path(id.getId()).build();
        builder.withRelationship("sms.status", Relationship.toOneRelated(related));
        ResourceDocument<Void> document = new ResourceDocument<>(builder.build());
        // The 201 response carries the document as its entity; no Location header is set, the link
        // lives only in the 'sms.status' relationship.
        return Response.status(Response.Status.CREATED).entity(document).build();
    }

    /**
     * Serves the link produced by sendSms: the path segment is taken as the message ID and passed
     * to the service unchanged.
     */
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponse(responseCode = "200", description = "On successful SMS delivery status retrieval.", content = {
            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = SmsDeliveryStatusDataResourceDocument.class)),
            @Content(mediaType = "application/json", schema = @Schema(implementation = SmsDeliveryStatusDataResourceDocument.class))
    })
    @Path("{messageId}")
    @Operation(summary = "List SMS status", description = """
            Retrieves the delivery status of an SMS.
            <div class="iam-resource-return">The message's delivery status.</div>""", tags = {"SMS/mTAN"})
    public Response getDeliveryStatus(@Parameter(description = "The message ID for which to retrieve the message's status.") @PathParam("messageId") String messageId) {

        // The raw path string is wrapped without any format check here; Optional.ofNullable keeps
        // a null from being stored directly in the ID.
        SmsMessageId id = SmsMessageId.builder().id(Optional.ofNullable(messageId)).build();
        SmsGateway.DeliveryStatus deliveryStatus = smsService().getDeliveryStatus(id);
        // Orika converts the gateway's status type into the REST transfer type, so fields added on
        // either side need a matching mapping.
        SmsDeliveryStatusData status = mapper.map(deliveryStatus, SmsDeliveryStatusData.class);
        // The returned resource's id is the messageId exactly as requested, not a value read back
        // from the status.
        ResourceDocument<SmsDeliveryStatusData> document = ResourceObject.builder(messageId, status).document();
        return Response.ok(document).build();
    }

    /**
     * Resolves the provider on each call rather than caching, so every endpoint call sees the
     * current configuration.
     */
    private SmsService smsService() {
        return ServiceConfigurationException.checkPresent(smsService.get(), "SMS Service is not configured");
    }
}
