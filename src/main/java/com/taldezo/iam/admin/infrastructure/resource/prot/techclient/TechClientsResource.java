/*
 * Exposes the technical-client collection as a JAX-RS endpoint, with a POST that creates one
 * client and a GET that lists them. Creation refuses a caller-supplied id and copies the request
 * attributes into service attributes. It inserts through the service, writes a signed log entry
 * naming the current administrator, and answers 201 with a Location URI and a resource document.
 * Listing loads every client from the service and passes them, with the filter, page and sort
 * parameters, to TechClientSearch. It maps the returned page into a collection document and
 * attaches paging links built from the request's own query. The service, administrator and URI
 * info are all obtained through Providers at call time.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;
import ch.ergon.restal.jsonapi.parameter.Pager;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.PlainTechClientDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.PlainTechClientDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.mapper.prot.TechClientSearch;
import com.taldezo.iam.admin.infrastructure.transfer.request.techclient.PlainTechClientCreateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlainTechClientData;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.base.infrastructure.validation.DocumentedSortParameter;
import com.taldezo.iam.base.infrastructure.validation.SanitizedPageParameter;
import com.taldezo.iam.base.infrastructure.validation.ValidPageParameter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.techclient.admin.application.service.PlainTechClientAttributes;
import com.taldezo.iam.techclient.admin.application.service.PlainTechClientService;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClient;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Collection;
import java.util.stream.Stream;

@Path("/tech-clients")
public class TechClientsResource {

  /**
   * Turns domain clients into JSON:API documents; it is also passed to TechClientResource's static
   * helpers so both build documents with the same mapper.
   */
  private final RestMapper mapper;
  /**
   * The Providers are resolved with get() inside each request method rather than once in the
   * constructor, so each call reads the service, administrator and URI info current at that
   * moment.
   */
  private final Provider<PlainTechClientService> plainTechClientService;
  private final Provider<CurrentAdministrator> currentAdministrator;
  private final SigningLogger signingLogger;
  private final Provider<ExternalUriInfo> uriInfo;

  @Inject
  public TechClientsResource(
      final RestMapper mapper,
      Provider<PlainTechClientService> plainTechClientService,
      Provider<CurrentAdministrator> currentAdministrator,
      SigningLogger signingLogger,
      Provider<ExternalUriInfo> uriInfo) {
    this.mapper = mapper;
    this.plainTechClientService = plainTechClientService;
    this.currentAdministrator = currentAdministrator;
    this.signingLogger = signingLogger;
    this.uriInfo = uriInfo;
  }

  @ApiResponse(
      responseCode = "201",
      description = "The technical client was created.",
      content = {
        @Content(
            mediaType = "application/vnd.api+json",
            schema = @Schema(implementation = PlainTechClientDataResourceDocument.class)),
        @Content(
            mediaType = MediaType.APPLICATION_JSON,
            schema = @Schema(implementation = PlainTechClientDataResourceDocument.class))
      })
  @POST
  @Operation(
      description =
          "Creates a new technical client.\n"
              + "<div class=\"iam-resource-return\">A resource document describing the created technical client.</div>",
      tags = "Technical Clients",
      summary = "Create technical client")
  @Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
  @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
  public Response createClient(
      @Parameter(description = "The attributes required to create a technical client.")
          @NotNull
          @Valid
          RequestDocument<PlainTechClientCreateRequest> requestDocument) {
    // A request carrying its own id is refused with 403 before attributes are checked or anything
    // is inserted, so the id of a new client always comes from the insert result.
    if (requestDocument.getData().getId() != null) {
      return ErrorResponse.forbidden().log("Cannot accept client-generated ID.").build().toResponse();
    }

    // Extracts the typed create attributes; any exception raised by checkAttributesPresent leaves
    // the method before the service is called.
    var requestAttributes =
        RequestDocumentAttributesMissingException.checkAttributesPresent(requestDocument);

    // Copies the request values into the service's attribute type, keeping the transfer object out
    // of the service call.
    PlainTechClientAttributes attributes = toPlainTechClientAttributes(requestAttributes);
    // The returned client supplies the id and display name used for the log entry, the Location
    // URI and the response document.
    PlainTechClient client = plainTechClientService().insert(attributes);

    // Logged only after insert returned, so an insert that throws leaves no entry; every value is
    // wrapped by LogUtil.quote before formatting.
    signingLogger.log(
        "Administrator %s created a technical client (ID: %s) with display name %s",
        LogUtil.quote(currentAdmin()),
        LogUtil.quote(client.getId()),
        LogUtil.quote(client.getDisplayName()));

    // Appends the new id to this resource's base path, e.g. an id whose string form is abc yields
    // the tech-clients collection URI followed by /abc.
    URI clientUri =
        Resources.uri(uriInfo.get(), TechClientsResource.class)
            .path("{id}")
            .build(client.getId().asString());
    // Reuses TechClientResource's document builder so the created client is rendered with the same
    // helper and mapper as elsewhere.
    ResourceDocument<PlainTechClientData> document =
        TechClientResource.toTechClientDocument(client, mapper);

    // Sends 201 Created with the Location header set to clientUri and the document as body.
    return Response.created(clientUri).entity(document).build();
  }

  /**
   * Copies exactly display name, description and label into the builder, passing each value
   * through unchanged, including null.
   */
  private static PlainTechClientAttributes toPlainTechClientAttributes(
      PlainTechClientCreateRequest requestAttributes) {
    return PlainTechClientAttributes.builder()
        .displayName(requestAttributes.getDisplayName())
        .description(requestAttributes.getDescription())
        .label(requestAttributes.getLabel())
        .build();
  }

  @ApiResponse(
      responseCode = "200",
      description = "The response contains all technical clients.",
      content = {
        @Content(
            mediaType = "application/vnd.api+json",
            schema = @Schema(implementation = PlainTechClientDataCollectionDocument.class)),
        @Content(
            mediaType = MediaType.APPLICATION_JSON,
            schema = @Schema(implementation = PlainTechClientDataCollectionDocument.class))
      })
  @GET
  @Operation(
      description =
          """
          Retrieves the list of all technical clients.
          <p>
          <ul>
          <li><b>filter</b>: Restricts the collection of technical clients to be returned. See <a href="#filtering">Filtering</a>.
          The following filter names are available:
          <ul>
          <li><tt>displayName</tt>: Filters the technical client's name.</li>
          <li><tt>id</tt>: Filters the technical client's identifier.</li>
          <li><tt>label</tt>: Filters the technical client's label.</li>
          </ul>
          </li>
          <li><b>sort</b>: Sorts the collection of technical clients to be returned. See <a href="#sorting">Sorting</a>.
          The following sort identifier are available:
          <ul>
          <li><tt>displayName</tt>: Sorts on the technical client's name.</li>
          <li><tt>id</tt>: Sorts on the technical client's identifier.</li>
          <li><tt>label</tt>: Sorts on the technical client's label.</li>
          <li><tt>locked</tt>: Sorts on the technical client's locked flag.</li>
          <li><tt>creationDate</tt>: Sorts on the technical client's creation date.</li>
          </ul>
          </li>
          </ul>
          </p>
          <p>
          All technical clients returned by this endpoint also contain the <tt>subscription</tt>
          and <tt>api-keys</tt> relationships if available on the specific technical client. An example can be found
          on the endpoint that retrieves a single technical client.
          </p>
          <div class="iam-resource-return">A collection document containing all technical clients.</div>""",
      tags = {"Technical Clients"},
      summary = "List technical clients")
  @Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
  public Response retrieveAllClients(
      @Parameter(
              description =
                  "Restricts the set of all technical clients to those on the requested page.")
          @BeanParam
          DocumentedFilterParameter filterParameter,
      @Parameter(
              description =
                  "Restricts the set of all technical clients to those matching the filter condition.")
          @ValidPageParameter
          @BeanParam
          SanitizedPageParameter pageParameter,
      @Parameter(description = "Sorts the collected set of technical clients.") @BeanParam
          DocumentedSortParameter sortParameter) {
    // Bundles the three query parameter beans so filtering, paging and sorting are applied
    // together in one search call.
    var techClientSearch = new TechClientSearch(filterParameter, pageParameter, sortParameter);

    // Every client is loaded first and narrowed afterwards in memory, so the work per request
    // grows with the total number of clients, not with the page size.
    Collection<PlainTechClient> allClients = plainTechClientService().findAllClients();
    // The result yields both the clients on the requested page and a total count; the total is
    // needed below for the paging links.
    var result = techClientSearch.search(allClients, pageParameter.getLimit());

    // The mapping context must be added to this mapper before toCollection runs, otherwise the
    // collection is built without it.
    var jsonApiMapper = mapper.forElements(result.getMatchingClients(), PlainTechClientData.class);
    TechClientResource.addCustomMappingContext(jsonApiMapper);
    CollectionDocument<PlainTechClientData> collection =
        jsonApiMapper.withIdSupplier(c -> c.getId().asString()).toCollection();

    // Starts from this resource's base URI and copies the raw request query, so filter and sort
    // parameters carry over into every paging link.
    UriBuilder uri =
        Resources.uri(uriInfo.get(), TechClientsResource.class)
            .replaceQuery(uriInfo.get().getRequestUri().getRawQuery());

    // Page-specific information needs to be removed before passing the URI to the Pager.
    removeParametersWithName(uri, "page[limit]", "page[offset]");
    Pager pager = new Pager(uri);
    // Links are derived from the request's offset and limit plus the total count from the search,
    // not from the size of the returned page.
    collection.setLinks(
        pager.createPagingLinks(
            pageParameter.getOffset(), pageParameter.getLimit(), result.getTotalCount()));

    // Always 200 for a valid request; an empty match still returns an empty collection with links.
    return Response.ok(collection).build();
  }

  /**
   * UriBuilder.replaceQueryParam with no values removes every occurrence of the named parameter,
   * so a duplicated page[limit] is dropped as well.
   */
  private void removeParametersWithName(UriBuilder uri, String... names) {
    Stream.of(names).forEach(uri::replaceQueryParam);
  }

  /**
   * Resolves the administrator per call; used only for the audit line after a successful insert.
   */
  private String currentAdmin() {
    return currentAdministrator.get().getName();
  }

  private PlainTechClientService plainTechClientService() {
    return plainTechClientService.get();
  }
}
