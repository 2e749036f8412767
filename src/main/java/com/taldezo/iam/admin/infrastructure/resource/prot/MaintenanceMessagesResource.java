/*
 * Handles the collection of maintenance messages, listing them with optional filtering and sorting
 * and creating new ones. The listing checks the query before using the service. Filter terms must
 * be single equality conditions on distinct keys from a fixed set, and at most one sort criterion
 * on validFrom or validTo is allowed. Each rejection returns a 400 error document naming "filter"
 * or "sort", and an info log gives the specific reason. Only after these checks does it require a
 * service, turn the filters into optional booleans, and map each message to a resource object with
 * a self link. Creation maps the request attributes to a domain object named by the body id,
 * validates it, and answers 409 or 400 on failure. On success it creates the message and answers
 * 201 with a Location header.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.error.ErrorDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;
import ch.ergon.restal.jsonapi.parameter.FilterParameter;
import ch.ergon.restal.jsonapi.parameter.SortParameter;

import com.taldezo.iam.admin.application.service.maintenancemessage.MaintenanceMessageService;
import com.taldezo.iam.admin.domain.model.maintenancemessage.MaintenanceMessage;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.MaintenanceMessageDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.MaintenanceMessageDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.MaintenanceMessageRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.MaintenanceMessageData;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.base.infrastructure.validation.DocumentedSortParameter;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.collect.Lists;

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
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ma.glasnost.orika.MapperFacade;

@Path("/maintenance-messages")
public class MaintenanceMessagesResource {

	/**
	 * The error documents below carry only generic codes, so these info lines are the only record
	 * of which rule rejected a request.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(MaintenanceMessagesResource.class);

    /**
     * These constants are the exact attribute names accepted in the sort and filter parameters,
     * and they are also used in the log texts.
     */
    private static final String VALID_TO = "validTo";

    private static final String VALID_FROM = "validFrom";

    private static final String ACTIVE = "active";

    private static final String SYSTEM_AVAILABLE = "systemAvailable";

    private static final String EXPIRED = "expired";

    /**
     * The same provider pattern as the single-message resource: an empty Optional leads to a
     * not-implemented response.
     */
    private final Provider<Optional<MaintenanceMessageService>> maintenanceMessageService;
	private final MapperFacade mapper;
	private final Provider<ExternalUriInfo> uriInfo;
	private final ValidationToErrorMapper errorMapper;
	
	@Inject
	public MaintenanceMessagesResource(Provider<Optional<MaintenanceMessageService>> maintenanceMessageService,
			MapperFacade mapper, Provider<ExternalUriInfo> uriInfo, ValidationToErrorMapper errorMapper) {
		this.maintenanceMessageService = maintenanceMessageService;
		this.mapper = mapper;
		this.uriInfo = uriInfo;
		this.errorMapper = errorMapper;
	}

	@ApiResponse(responseCode = "200", description = "The response contains a list of maintenance messages.", content = {
			@Content(
					mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = MaintenanceMessageDataCollectionDocument.class)),
			@Content(
					mediaType = "application/json",
					schema = @Schema(implementation = MaintenanceMessageDataCollectionDocument.class))
	})
	@GET
	@Operation(tags = "Maintenance Messages", description =
			"Returns all maintenance messages.\n"
			+ "<p>\n"
			+ "<ul>\n"
			+ "<li><b>filter</b>: Restricts the set of all messages to those matching the filter condition.\n"
			+ "Allowed filter parameters are: <tt>active</tt>, <tt>systemAvailable</tt>, <tt>expired</tt>. They are boolean parameters allowing <tt>true</tt> / <tt>false</tt> as values.\n"
			+ "AND filtering is supported, OR filtering is currently not supported.</li>\n"
			+ "<li><b>sort</b>: Allows to sort by <tt>validFrom</tt> and <tt>validTo</tt>.</li>\n"
			+ "</ul>\n"
			+ "<div class=\"iam-resource-return\">A collection document containing the matching maintenance messages, ordered ascending by start date.</div>",
			summary = "Get maintenance messages")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@RequiresWritableSession
	public Response retrieve(
            @Parameter(description = "see above") @BeanParam DocumentedFilterParameter filter,
            @Parameter(description = "see above") @BeanParam DocumentedSortParameter sort) {

        // Each disjunction must hold exactly one condition, and that condition must use EQUALS. A
        // disjunction with two conditions (an OR term) or with a different operator is rejected,
        // so what remains is a list of single equality tests that are all applied together.
        List<FilterParameter.Disjunction> disjunctionOfConditions = filter.parse();
        var hasUnsupportedFormat = disjunctionOfConditions.stream().anyMatch(
                d -> d.getConditions().size() != 1 || d.getConditions().getFirst().getOperator() != FilterParameter.Operator.EQUALS
        );
        if (hasUnsupportedFormat) {
            ErrorDocument error = ValidationToErrorMapper.error(
                    GenericRestErrorCode.VALIDATION_FAILED, GenericError.WRONG_FORMAT, "filter");
            LOG.info("OR terms or operators other than == are not supported for maintenance messages.");
            return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
        }

        Map<String, String> params;
        try {
             // Collectors.toMap throws IllegalStateException on a repeated key. For example, two
             // conditions both on active end up in the catch block and produce a 400 instead of
             // one silently winning.
             params = disjunctionOfConditions.stream()
                    .collect(Collectors.toMap(d -> d.getConditions().getFirst().getProperty(), d -> d.getConditions().getFirst().getValue()));
        } catch (IllegalStateException e) {
            ErrorDocument error = ValidationToErrorMapper.error(
                    GenericRestErrorCode.VALIDATION_FAILED, GenericError.WRONG_FORMAT, "filter");
            LOG.info("Duplicate filter keys.");
            return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
        }

        // Any key outside active, systemAvailable and expired is rejected with INVALID_VALUE. This
        // differs from the WRONG_FORMAT code used for structural problems.
        if (params.keySet().stream().anyMatch(key -> ! Lists.newArrayList(ACTIVE, SYSTEM_AVAILABLE, EXPIRED).contains(key))) {
            ErrorDocument error = ValidationToErrorMapper.error(
                    GenericRestErrorCode.VALIDATION_FAILED, GenericError.INVALID_VALUE, "filter");
            LOG.info(String.format("Filtering is allowed for '%s', '%s' and '%s' only.", ACTIVE, SYSTEM_AVAILABLE, EXPIRED));
            return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
        }

        // An empty list means no sort is requested and leaves sortOption empty. Two or more
        // criteria are rejected outright.
        List<SortParameter.Criterion> sortCriteria = sort.parse();
        if (sortCriteria.size() > 1) {
            ErrorDocument error = ValidationToErrorMapper.error(
                    GenericRestErrorCode.VALIDATION_FAILED, GenericError.WRONG_FORMAT, "sort");
            LOG.info("Only one sort criterion supported.");
            return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
        }

        Optional<MaintenanceMessageService.SortOption> sortOption = Optional.empty();
        if (!sortCriteria.isEmpty()) {
            // Only the first criterion is inspected, which is enough because the check above
            // guarantees there is at most one.
            if (!Lists.newArrayList(VALID_FROM, VALID_TO).contains(sortCriteria.getFirst().getName())) {
                ErrorDocument error = ValidationToErrorMapper.error(
                        GenericRestErrorCode.VALIDATION_FAILED, GenericError.INVALID_VALUE, "sort");
                LOG.info(String.format("Sorting is only supported for the attributes '%s' and '%s'.", VALID_FROM, VALID_TO));
                return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
            } else {
                sortOption = Optional.of(new MaintenanceMessageService.SortOption(sortCriteria.getFirst().isAscending(), sortCriteria.getFirst().getName()));
            }
        }

        // The service check comes after all parameter checks, so a bad query gets a 400 even when
        // no service is configured.
        if (maintenanceMessageService.get().isEmpty()) {
            return ErrorResponse.notImplemented().build().toResponse();
        }

        // A missing key gives null, which becomes an empty Optional below, so the service receives
        // no condition for that attribute. Boolean.valueOf is true only for "true" in any letter
        // case, so a value such as "yes" becomes false rather than an error.
        Boolean filterExpired = params.containsKey(EXPIRED) ? Boolean.valueOf(params.get(EXPIRED)) : null;
        Boolean filterSystemAvailable = params.containsKey(SYSTEM_AVAILABLE) ? Boolean.valueOf(params.get(SYSTEM_AVAILABLE)) : null;
        Boolean filterActive = params.containsKey(ACTIVE) ? Boolean.valueOf(params.get(ACTIVE)) : null;

        MaintenanceMessageService.RetrieveOptions options =
                MaintenanceMessageService.RetrieveOptions.builder()
                        .filterExpired(Optional.ofNullable(filterExpired))
                        .filterSystemAvailable(Optional.ofNullable(filterSystemAvailable))
                        .filterActive(Optional.ofNullable(filterActive))
                        .sortOption(sortOption)
                        .build();

		// The order of the list is whatever the service returns for the given options; this method
		// does not reorder it.
		final List<MaintenanceMessage> messages = maintenanceMessageService.get().orElseThrow().retrieve(options);

		// Each message becomes a resource object with its name as the id and a self link built
		// from this class's path and the name.
		CollectionDocument<MaintenanceMessageData> document = new CollectionDocument<>();
		for (MaintenanceMessage mm : messages) {
			MaintenanceMessageData to = mapper.map(mm, MaintenanceMessageData.class);
			ResourceObject<MaintenanceMessageData> resource = ResourceObject.builder(mm.getName(), to)
					.linkSelf(Resources.link(uriInfo.get(), MaintenanceMessagesResource.class, mm.getName()).build().getUri()).build();
			document.add(resource);
		}

		return Response.ok().entity(document).build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "201", description = "A new maintenance message was created.", content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = MaintenanceMessageDataResourceDocument.class)),
					@Content(
							mediaType = "application/json",
							schema = @Schema(implementation = MaintenanceMessageDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "409", description = "A maintenance message with the supplied identifier already exists.", content = {
			@Content(
					mediaType = "application/vnd.api+json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
			),
			@Content(
					mediaType = "application/json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
			)
			})
	})
	@POST
	@Operation(tags = "Maintenance Messages", description =
			"Creates a new maintenance message.\n"
			+ "<div class=\"iam-resource-return\">A response containing the type and id attribute of the created message.\n"
			+ " The response contains a Location header referring to the created maintenance message.</div>",
			summary = "Create maintenance message")
	@Consumes({ "application/vnd.api+json", "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
    public Response create(
			@Parameter(description = "A request object with the maintenance message details.")
			@NotNull @Valid RequestDocument<MaintenanceMessageRequest> requestDocument) {

		// The attributes are extracted before the service check, so a request without attributes
		// is handled even when no service is present.
		final MaintenanceMessageRequest attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(requestDocument);

		if (maintenanceMessageService.get().isEmpty()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		// Orika fills the domain object from the attributes only. The name is then set from the
		// body's data id, and it later serves as the URI segment of the new message.
		final MaintenanceMessage maintenanceMessage = mapper.map(attributes, MaintenanceMessage.class);
		maintenanceMessage.setName(requestDocument.getData().getId());

		final ValidationResult validation = maintenanceMessageService.get().orElseThrow().validateCreate(maintenanceMessage);

		if (!validation.isValid()) {
			// A NOT_UNIQUE error on "name" turns the whole response into 409 Conflict; any other
			// set of errors gives 400. The source-pointer mapper is the one shared from
			// MaintenanceMessageResource.
			return errorMapper.withStatus(validation.hasError("name", GenericError.NOT_UNIQUE)
							? Response.Status.CONFLICT : Response.Status.BAD_REQUEST)
					.withFieldToSourcePointerMapper(MaintenanceMessageResource.MAINTENANCE_MESSAGE_SOURCE_POINTER_MAPPER)
					.mapToResponse(validation.getErrors());
		}

		// The return value of create is not used; the Location header and the response body use
		// the name already set on the local object.
		maintenanceMessageService.get().orElseThrow().create(maintenanceMessage);

		// The Location URI is the collection path with the message name appended, for example
		// /maintenance-messages/m1.
		URI resourceUri = Resources.uri(uriInfo.get(), MaintenanceMessagesResource.class)
				.path(maintenanceMessage.getName()).build();

		// The 201 body is a document built from the literal "maintenance-message" and the name,
		// without the mapped attributes.
		return Response.created(resourceUri)
				.entity(ResourceObject.builder("maintenance-message", maintenanceMessage.getName()).document()).build();
	}

}
