/*
 * Serves GET /maintenance-messages: it reads the JSON:API filter query, rejects any property other
 * than "location", turns each filter disjunction into a LocationFilter and asks the optional
 * LoginMaintenanceMessageService for the matching current messages. Each returned message is
 * mapped by Orika into a MaintenanceMessageData and wrapped in a resource object keyed by the
 * message id, giving a collection document. The steps run in a fixed order: filter validation
 * first (400), then the service presence check (501), then the lookup. The service is resolved
 * through a Provider on each request, and nothing else is shared between requests.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.pub;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.parameter.FilterParameter;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableSystemAvailabilityCheck;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.application.service.maintenancemessage.LoginMaintenanceMessageService;
import com.taldezo.iam.login.domain.model.maintenancemessage.CurrentMaintenanceMessage;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.MaintenanceMessageDataCollectionDocument;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.MaintenanceMessageData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ma.glasnost.orika.MapperFacade;

@DisableSystemAvailabilityCheck
@Path("/maintenance-messages")
public class MaintenanceMessageResource {

    /**
     * Used only to record rejected filter properties; the client receives a bare bad-request
     * error.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(MaintenanceMessageResource.class);

    /**
     * An empty Optional means no maintenance message service is bound; the endpoint then answers
     * 501 instead of failing.
     */
    private final Provider<Optional<LoginMaintenanceMessageService>> maintenanceMessageService;
    private final MapperFacade mapper;

    @Inject
    public MaintenanceMessageResource(
            Provider<Optional<LoginMaintenanceMessageService>> maintenanceMessageService, MapperFacade mapper) {
        this.maintenanceMessageService = maintenanceMessageService;
        this.mapper = mapper;
    }

    @ApiResponse(
            responseCode = "200",
            description = "Returns the list of current maintenance messages. Can be empty.",
            content = {
                @Content(
                        mediaType = "application/vnd.api+json",
                        schema = @Schema(implementation = MaintenanceMessageDataCollectionDocument.class)),
                @Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        schema = @Schema(implementation = MaintenanceMessageDataCollectionDocument.class))
            })
    @Operation(
            tags = "Maintenance Messages",
            description =
                    """
Retrieves the current maintenance message(s) (if any) for the specified location(s). The maintenance messages can be filtered by location. For each location at most one message is retrieved.
If no filter is present, the current maintenance message for every location is returned.
<p>
The values of the 'text' and 'language' attributes are determined as follows:
<ul>
<li>
If the maintenance message is available in a translation as specified by the Accept-Language header:<br>
the text attribute contains the message in the desired language. The language attribute is set to the desired language.
</li>
<li>
If the maintenance message is not available in a translation as specified by the Accept-Language header and a translation to the default language is available:<br>
the text attribute contains the message in the default language. The language attribute is set to the default language.
</li>
<li>
If the maintenance message is not available in a translation as specified by the Accept-Language header and no translation to the default language is available:<br>
the response does not contain the text and language attributes.
</li>
<li>
If no Accept-Language header is set and a translation to the default language is available:<br>
the text attribute contains the message in the default language. The language attribute is set to the default language.
</li>
<li>
If no Accept-Language header is set and no translation to the default language is available:<br>
the response does not contain the text and language attributes.
</li>
</ul>
</p>
<p>
<ul>
<li>
<b>filter</b>: Restricts the set of all messages to those matching the location specified by the filter condition.
The allowed filter parameter is <tt>location</tt>. It is a String parameter. OR filtering is supported.
AND filtering is supported by specifying multiple filter clauses with location parameter.
</li>
</ul>
</p>
<p>If multiple maintenance messages are active for the same location, the message with the longest remaining validity
period is returned (latest 'validTo' date).</p>
<div class=\"iam-resource-return\">The current maintenance message(s).</div>""",
            summary = "List messages")
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @RequiresWritableSession
    public Response retrieveMaintenanceMessages(
            @Parameter(description = "Restricts the collection of maintenance messages to the supplied locations.")
                    @BeanParam
                    DocumentedFilterParameter filterParameter) {
        // Each Disjunction holds the conditions of one filter clause; an absent filter gives an
        // empty list, which passes validation and reaches the service as an empty filter list.
        List<FilterParameter.Disjunction> filter = filterParameter.parse();
        // Collects property names across all clauses as a set, so repeated "location" conditions
        // count once in the check below.
        Set<String> filteredProperties = filter.stream()
                .flatMap(d -> d.getConditions().stream())
                .map(FilterParameter.Condition::getProperty)
                .collect(Collectors.toSet());
        // One foreign property rejects the whole request. For example, filter[location]=A plus
        // filter[type]=B gives {location, type} and returns 400. This check runs before the
        // service presence check, so a bad filter yields 400 even when no service is bound.
        if (filteredProperties.stream().anyMatch(s -> !"location".equals(s))) {
            LOG.info("Invalid filter parameter: Found " + filteredProperties + ", but only \"location\" is allowed.");
            return ErrorResponse.badRequest().build().toResponse();
        }

        // Reached only with a valid filter; an unbound service gives 501 rather than an empty
        // list.
        if (maintenanceMessageService.get().isEmpty()) {
            return ErrorResponse.notImplemented().build().toResponse();
        }

        // Builds one LocationFilter per clause, keeping the clause order of the parsed filter.
        List<LoginMaintenanceMessageService.LocationFilter> filterList = filter.stream()
                .map(MaintenanceMessageResource::disjunctionToLocationFilter)
                .toList();
        // orElseThrow is reached only after the emptiness check above has passed.
        List<CurrentMaintenanceMessage> messages = maintenanceMessageService
                .get()
                .orElseThrow()
                .retrieveMaintenanceMessages(filterList);

        // With no messages the document stays empty and the response is still 200, as the API
        // description allows.
        CollectionDocument<MaintenanceMessageData> document = new CollectionDocument<>();
        for (CurrentMaintenanceMessage currentMaintenanceMessage : messages) {
            // The domain message's own id becomes the JSON:API resource id, while the mapped
            // transfer object supplies the attributes.
            MaintenanceMessageData to = mapper.map(currentMaintenanceMessage, MaintenanceMessageData.class);
            ResourceObject<MaintenanceMessageData> resource =
                    ResourceObject.builder(currentMaintenanceMessage.getId(), to)
                            .build();
            document.add(resource);
        }
        return Response.ok().entity(document).build();
    }

    /**
     * Folds all conditions of one clause into a single builder, so EQUALS and CONTAINS conditions
     * on the location end up in the same LocationFilter.
     */
    private static LoginMaintenanceMessageService.LocationFilter disjunctionToLocationFilter(
            FilterParameter.Disjunction disjunction) {
        LoginMaintenanceMessageService.LocationFilter.LocationFilterBuilder builder =
                LoginMaintenanceMessageService.LocationFilter.builder();
        for (FilterParameter.Condition condition : disjunction.getConditions()) {
            switch (condition.getOperator()) {
                case EQUALS:
                    builder.locationEquals(condition.getValue());
                    break;
                case CONTAINS:
                    builder.locationContains(condition.getValue());
                    break;
                // Only EQUALS and CONTAINS are mapped; any other parsed operator throws here
                // instead of producing a filter.
                default:
                    throw new IllegalStateException("Unknown filter condition operator enum type");
            }
        }
        return builder.build();
    }
}
