/*
 * Serves the /users endpoint for three jobs: listing users as a paged JSON:API collection,
 * exporting them through a named exporter, and creating new users. Listing and exporting take the
 * same path. Filter and sort names are first checked against the allowed context-data names. A
 * UserStoreQuery is then built from the configured restrictions, the case-sensitivity choice and
 * the page. A GET that carries a non-blank export parameter is passed from retrieve to export, and
 * the nested HasExportParameter applies the same test to disable the CSRF filter for those
 * requests. Creation checks editability, validates the command, creates the user, logs it for
 * helpdesk, and answers 201 with a Location header.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;
import ch.ergon.restal.jsonapi.parameter.FilterParameter;
import ch.ergon.restal.jsonapi.parameter.PageParameter;
import ch.ergon.restal.jsonapi.parameter.Pager;
import ch.ergon.restal.jsonapi.parameter.SortParameter;

import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodService;
import com.taldezo.iam.admin.application.service.user.ContextDataAdminService;
import com.taldezo.iam.admin.application.service.user.UserAdminService;
import com.taldezo.iam.admin.application.service.user.UsersExportService;
import com.taldezo.iam.admin.application.service.user.UsersExporter;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.error.user.UserErrorCodeMapper;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.mapper.prot.ContextDataDateConverter;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserCreateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.validation.DocumentedFilterParameter;
import com.taldezo.iam.base.infrastructure.validation.DocumentedSortParameter;
import com.taldezo.iam.base.infrastructure.validation.SanitizedPageParameter;
import com.taldezo.iam.base.infrastructure.validation.ValidPageParameter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.application.query.QueryParameters;
import com.taldezo.iam.common.application.query.QuerySettings;
import com.taldezo.iam.common.application.query.UserStoreQuery;
import com.taldezo.iam.common.domain.model.password.PasswordImpl;
import com.taldezo.iam.common.infrastructure.mapper.OrikaMapperUtils;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.MappingContext;

import org.apache.commons.lang3.StringUtils;

@Path("/users")
public class UsersResource {

  /**
   * JSON:API sample body shown in the OpenAPI docs for create; the data.id value is the username
   * the client asks for.
   */
  private static final String USER_CREATE_REQ_EXAMPLE = """
    {
    	"data": {
    	  "attributes": {},
    	  "relationships": {},
    	  "type": "user.creation",
    	  "id": "itester"
    	}
    }
    """;

  /**
   * Query parameter names shared by retrieve, export and HasExportParameter, so the dispatch test
   * and the CSRF test read the same parameter.
   */
  private static final String CASE_SENSITIVE = "caseSensitive";
  private static final String EXPORT = "export";
  private static final String USER_CREATE_REQ_EXAMPLE_NAME = "Create user request";
  /**
   * Most collaborators are held as Providers and resolved with get() at each use rather than once
   * at construction.
   */
  private final Provider<ExternalUriInfo> uriInfo;
  private final Provider<UserStore> userStore;
  /**
   * Optional second store passed into UserStoreQuery.on next to the managed users store; it may be
   * empty.
   */
  private final Provider<Optional<UserStore>> userListDetailLoader;
  private final Provider<UserAdminService> userAdminService;
  private final HelpdeskLogger helpdeskLogger;
  private final MapperFacade mapper;
  private final Provider<QuerySettings> querySettings;
  private final Provider<ContextDataAdminService> contextDataService;
  private final Provider<UsersExportService> usersExportService;
  private final Provider<UserSpecificSettings> userSettings;
  private final Provider<AuthenticationMethodService> authMethodService;
  private final Provider<ContextDataDateConverter> dateConverter;
  private final ValidationToErrorMapper errorMapper;

  /**
   * Only stores the collaborators; the named qualifiers choose which UserStore bindings are
   * injected for the managed users and for the list detail loader.
   */
  @Inject
  public UsersResource(Provider<ExternalUriInfo> uriInfo, @Named("MANAGED_USERS_STORE") Provider<UserStore> userStore,
                       @Named("USER_LIST_DETAIL_LOADER") Provider<Optional<UserStore>> userListDetailLoader,
                       Provider<UserAdminService> userAdminService, HelpdeskLogger helpdeskLogger, MapperFacade mapper,
                       Provider<QuerySettings> querySettings, Provider<ContextDataAdminService> contextDataService,
                       Provider<UsersExportService> usersExportService, Provider<UserSpecificSettings> settings,
                       Provider<AuthenticationMethodService> authMethodService,
                       Provider<ContextDataDateConverter> dateConverter, ValidationToErrorMapper errorMapper) {

    this.uriInfo = uriInfo;
    this.userStore = userStore;
    this.userListDetailLoader = userListDetailLoader;
    this.userAdminService = userAdminService;
    this.helpdeskLogger = helpdeskLogger;
    this.mapper = mapper;
    this.querySettings = querySettings;
    this.contextDataService = contextDataService;
    this.usersExportService = usersExportService;
    this.userSettings = settings;
    this.authMethodService = authMethodService;
    this.dateConverter = dateConverter;
    this.errorMapper = errorMapper;
  }

  /**
   * Flattens every disjunction of the parsed filter into its conditions and keeps each property
   * name that is not a reserved query parameter, so only context-data item names remain.
   * Duplicates are kept. For example, if "a" is reserved and "b" is not, conditions on a and b
   * yield ["b"]. The result feeds both name validation and withContextDataFiltering.
   */
  private static List<String> collectContextDataFilterColumns(FilterParameter filterParam) {
    return filterParam.parse().stream()
      .flatMap(disjunction -> disjunction.getConditions().stream())
      .map(FilterParameter.Condition::getProperty)
      .filter(column -> !QueryParameters.getReservedParameters().contains(column))
      .collect(Collectors.toList());
  }

  /**
   * Same as the filter variant but for sort criteria: each criterion name not in the reserved set
   * is returned in the order given, ready for sortability validation.
   */
  private static List<String> collectContextDataSortColumns(SortParameter sortParameter) {
    return sortParameter.parse().stream()
      .map(SortParameter.Criterion::getName)
      .filter(column -> !QueryParameters.getReservedParameters().contains(column))
      .collect(Collectors.toList());
  }

  /**
   * Lists a page of users. A non-blank export value hands the request to export. Otherwise the
   * filter and sort names are validated, the query is built, and paging links plus one resource
   * object per user are written into the collection document.
   */
  @ApiResponse(responseCode = "200", description = "The response contains a page of users.", content = {
    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserDataCollectionDocument.class)),
    @Content(mediaType = "application/json", schema = @Schema(implementation = UserDataCollectionDocument.class)),
    @Content(mediaType = "application/csv", schema = @Schema(type = "string"))

  })
  @GET
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  @Operation(tags = {"Users"}, summary = "Read user page", description = """
    Reads a page with users.
    <ul>
    <li><b>filter</b>: Restricts the set of users to be returned. See <a href="#filtering">Filtering</a>. Filter
    names are mapped to the names of user context data items. Only string-valued items are applicable. Note that this
    also includes list user profile items.<br>
    Additionally, the following built-in filter names are available:
    <ul>
    <li><tt>username</tt>: Filters the user's identity.</li>
    <li><tt>locked</tt>: Filters the lock state. Either <tt>false</tt> or <tt>true</tt>.</li>
    <li><tt>last-login-attempt</tt>: Filters the time of the latest authentication attempt by a period.</li>
    <li><tt>last-successful-login</tt>: Filters the time of the latest successful authentication by a period.</li>
    </ul>
    Periods are specified with one of the following values: <tt>last_day</tt>, <tt>last_week</tt>, <tt>last_month</tt> and <tt>last_year</tt>.
    </li>
    </ul>
    <div class="iam-resource-return">A collection document containing the requested page with users.</div>""")
  @DisableCsrfFilter(HasExportParameter.class)
  public Response retrieve(
    @Parameter(description = "Restricts the set of all users to those on the requested page.")
    @ValidPageParameter @BeanParam SanitizedPageParameter sanitizedPageParameter,
    @Parameter(description = "Restricts the set of all users to those matching the filter condition.") @BeanParam DocumentedFilterParameter filterParameter,
    @Parameter(description = "Sorts the collected set of users.") @BeanParam DocumentedSortParameter sortParameter,
    @Parameter(description = "(optional) whether the search is case sensitive or not. If not set, the configuration's default value is used.") @QueryParam(CASE_SENSITIVE) Boolean caseSensitive,
    @Parameter(extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true"))) @QueryParam(EXPORT) String export) {

    // Dispatch happens before validation because export validates on its own. It receives the
    // paging the client originally asked for rather than the sanitized one.
    if (StringUtils.isNotBlank(export)) {
      return export(sanitizedPageParameter.originallyRequestedPaging(), filterParameter, sortParameter, caseSensitive, export);
    }

    // An unknown filter or sort name ends the request here with an error response, before any
    // store query runs.
    Optional<Response> errorResponse = validationErrorResponse(filterParameter, sortParameter);
    if (errorResponse.isPresent()) {
      return errorResponse.get();
    }

    UserStoreQuery query = createQueryForValidatedParameters(sanitizedPageParameter, filterParameter, sortParameter, caseSensitive);
    CollectionDocument<UserData> document = new CollectionDocument<>();

    // Rebuilds this resource's URI with the request's raw query, then removes page[limit] and
    // page[offset] so that Pager can add its own paging values to each link without repeating the
    // client's ones.
    UriBuilder uri = Resources.uri(uriInfo.get(), UsersResource.class).replaceQuery(uriInfo.get().getRequestUri().getRawQuery());
    removeParametersWithName(uri, "page[limit]", "page[offset]");
    Pager pager = new Pager(uri);
    // Links come from the sanitized offset and size together with the query's total count, so they
    // match the page actually returned.
    document.setLinks(pager.createPagingLinks(sanitizedPageParameter.getOffset(), sanitizedPageParameter.getSize(), query.getTotalCount()));

    // The self link of each user is filled into the UserResource template with the user's name,
    // which is also the resource id.
    UriBuilder userSelfUriBuilder = Resources.uri(uriInfo.get(), UserResource.class);
    // The stream is closed by try-with-resources, so forEach has to add every user to the document
    // inside the block; the response is built there after the stream has been fully read.
    try (Stream<PersistentUser> users = query.getUsers()) {
      users.map(user -> {
          String userId = user.getName();
          return ResourceObject.builder(userId, toUserData(user))
            .linkSelf(userSelfUriBuilder.build(userId))
            .build();
        })
        .forEach(document::add);

      return Response.ok(document).build();
    }
  }

  /**
   * Streams the filtered and sorted users into the exporter picked by the export value. Names are
   * validated as in retrieve. An export value with no matching exporter gives a bare 400. The page
   * parameter is used as received, without the sanitizing that retrieve applies.
   */
  @ApiResponse(responseCode = "200", description = "The response contains the users as CSV.", content = {
    @Content(mediaType = "application/csv")
  })
  @GET
  @Operation(tags = {}, summary = "Export users to CSV", description = """
    Exports users to CSV.
    <div class="iam-resource-return">The users as CSV containing the information configured in user data download section.</div>""",
    extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
  @Produces("application/csv;qs=0.8")
  @DisableCsrfFilter(HasExportParameter.class)
  public Response export(@Parameter(description = "Restricts the set of all users to those on the requested page.") @BeanParam PageParameter pageParameter,
                         @Parameter(description = "Restricts the set of all users to those matching the filter condition.") @BeanParam DocumentedFilterParameter filterParameter,
                         @Parameter(description = "Sorts the collected set of users.") @BeanParam DocumentedSortParameter sortParameter,
                         @Parameter(description = "(optional) whether the search is case sensitive or not. If not set, the configuration's default value is used.") @QueryParam(CASE_SENSITIVE) Boolean caseSensitive,
                         @QueryParam(EXPORT) String export) {

    Optional<Response> errorResponse = validationErrorResponse(filterParameter, sortParameter);
    if (errorResponse.isPresent()) {
      return errorResponse.get();
    }

    Optional<UsersExporter> exporter = usersExportService.get().getExporter(export);
    if (exporter.isEmpty()) {
      return ErrorResponse.badRequest().build().toResponse();
    }

    UserStoreQuery query = createQueryForValidatedParameters(pageParameter, filterParameter, sortParameter, caseSensitive);
    // The user stream is closed as soon as exportUsers returns, so the exporter has to read from
    // it within that call.
    try (Stream<PersistentUser> users = query.getUsers()) {
      UsersExporter.UsersExportResult result = exporter.get().exportUsers(users);

      return Response.ok()
        .header("Content-Type", result.contentType())
        .header("Content-Disposition", "attachment; filename=" + result.fileName())
        .header("Pragma", "")
        .header("Cache-Control", "")
        .entity(result.data())
        .build();
    }
  }

  /**
   * Checks filter names first and sort names second, so a request with both kinds of error reports
   * only the filter error. The source parameter tells the client which query parameter was at
   * fault.
   */
  private Optional<Response> validationErrorResponse(FilterParameter filterParameter, SortParameter sortParameter) {
    ValidationResult filterValidation = contextDataService.get().validateContextDataFilterNames(collectContextDataFilterColumns(filterParameter));
    if (!filterValidation.isValid()) {
      return Optional.of(mapToValidationErrorResponse(filterValidation, "filter"));
    }

    ValidationResult sortValidation = contextDataService.get().validateSortableContextDataNames(collectContextDataSortColumns(sortParameter));
    if (!sortValidation.isValid()) {
      return Optional.of(mapToValidationErrorResponse(sortValidation, "sort"));
    }
    return Optional.empty();
  }

  /**
   * Wraps the validation errors in an error response whose source points at the given query
   * parameter.
   */
  private Response mapToValidationErrorResponse(ValidationResult validationResult, String sourceParameter) {
    return errorMapper.withSourceParameter(sourceParameter)
      .mapToResponse(validationResult.getErrors());
  }

  /**
   * Builds the API view of one user. Context data is first filtered and transformed by the
   * context-data service. The Orika mapping then runs with a context property holding the
   * additional active auth method keys, which the registered mappers can read. Finally, each
   * processed context-data entry is added to the mapped object. The auth method keys are fetched
   * again for every user in a page.
   */
  private UserData toUserData(PersistentUser persistentUser) {
    Map<String, Object> processedContextData = contextDataService.get().filterAndTransformContextData(persistentUser.getContextData());

    MappingContext mappingContext = OrikaMapperUtils.initMappingContext();
    mappingContext.setProperty("additionalActiveAuthMethodKeys", authMethodService.get().getAdditionalActiveAuthMethodKeys());
    UserData data = mapper.map(persistentUser, UserData.class, mappingContext);

    for (Map.Entry<String, Object> entry : processedContextData.entrySet()) {
      data.addContextData(entry.getKey(), entry.getValue());
    }
    return data;
  }

  /**
   * Creates a user from a JSON:API request document. The data element, its id, its password and
   * its attributes may each be absent, and the absent values reach the service as empty Optionals.
   * Validation failures are answered with 409 for a duplicate username and 400 otherwise; the
   * annotations document 403 for a non-editable user.
   */
  @ApiResponses({
    @ApiResponse(responseCode = "201", description = "A new user was created.", content = {
      @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserDataResourceDocument.class)),
      @Content(mediaType = "application/json", schema = @Schema(implementation = UserDataResourceDocument.class))
    }),
    @ApiResponse(responseCode = "400", description = """
      <div class="iam-error-code"><table>
      <tr>
      <td>PASSWORD_POLICY_VIOLATED</td>
      <td>The password violates the password policy. See <a href="#passwordPolicyDetailCodes">password policy violation detail codes</a>.</td>
      </tr>
      </table>
      </div>
      """, content = {
      @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
      @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
    }),
    @ApiResponse(responseCode = "403", description = "The user is not editable.", content = {
      @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
      @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
    }),
    @ApiResponse(responseCode = "409", description = """
      <div class="iam-error-code"><table>
      <tr>
      <td>USER_NOT_UNIQUE</td>
      <td>The supplied username already exists.</td>
      </tr>
      </table>
      </div>
      """, content = {
      @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
      @Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
    })
  })
  @POST
  @Consumes({"application/vnd.api+json", "application/json"})
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  @Operation(tags = {"Users"}, summary = "Create new user", description = """
    Creates a new user. The client may choose the username via JSON API's 'data.id' attribute.
    If no 'data.id' is provided, the server generates a unique username.
    <div class="iam-resource-return">A response containing the type and id attribute of the created user.
     The response contains a Location header referring to the created user.</div>""")
  public Response create(
    @NotNull @Valid @RequestBody(description = "A request object with the desired username (data.id), password and context data. Context data attributes can be put directly into the 'data.attributes' element.\n" +
      "The active configuration defines via profile items for 'Rows on User Detail Page', which context data attributes are mandatory.", content = {
      @Content(mediaType = "application/vnd.api+json", examples = {@ExampleObject(name = USER_CREATE_REQ_EXAMPLE_NAME, value = USER_CREATE_REQ_EXAMPLE)}),
      @Content(mediaType = "application/json", examples = {@ExampleObject(name = USER_CREATE_REQ_EXAMPLE_NAME, value = USER_CREATE_REQ_EXAMPLE)})}
    )
    RequestDocument<UserCreateRequest> requestDocument) {

    // Runs before anything is read from the request, so no validation or creation happens when the
    // settings forbid editing users.
    userSettings.get().failIfUserNotEditable();

    // data can be null, so it is wrapped. A missing data element leaves userId and password empty
    // and contextData unset on the builder.
    Optional<ResourceObject<UserCreateRequest>> resourceObject = Optional.ofNullable(requestDocument.getData());

    Optional<UserCreateRequest> attributes = resourceObject.map(ResourceObject::getAttributes);
    UserAdminService.CreateUser.CreateUserBuilder createCommandBuilder = UserAdminService.CreateUser.builder()
      .userId(resourceObject.map(ResourceObject::getId).map(UserId::userId))
      .password(attributes.map(UserCreateRequest::getPassword).map(PasswordImpl::passwordOf));

    // Context data is only set when attributes exist; otherwise the builder keeps its own default.
    if (attributes.isPresent()) {
      createCommandBuilder.contextData(extractContextData(attributes.get()));
    }

    UserAdminService.CreateUser createCommand = createCommandBuilder.build();

    // Validation happens before create so that no user is stored for an invalid command. A
    // NOT_UNIQUE error on "username" selects CONFLICT, and any other error gives BAD_REQUEST. The
    // attributes mapper is given "username" when building the error response.
    ValidationResult validation = userAdminService.get().validate(createCommand);
    if (!validation.isValid()) {
      return errorMapper
        .withErrorCodeMapper(new UserErrorCodeMapper())
        .withStatus(validation.hasError("username", GenericError.NOT_UNIQUE) ? Response.Status.CONFLICT : Response.Status.BAD_REQUEST)
        .withJsonApiAttributesMapper("username")
        .mapToResponse(validation.getErrors());
    }

    // The username comes from the result rather than the request because the command's userId may
    // be empty.
    UserAdminService.CreationResult result = userAdminService.get().create(createCommand);

    String username = result.username();
    helpdeskLogger.log(username, "Administrator ${authentee} created user %s.", LogUtil.quote(username));

    // The same URI serves as the Location header and as the self link of the returned resource
    // object.
    URI resourceUri = Resources.uri(uriInfo.get(), UserResource.class).build(username);
    // Attribute-less resource object with type "user" and the username as id, wrapped into a
    // document by document().
    ResourceObject.Builder<Void> resourceBuilder = ResourceObject.builder("user", username)
      .linkSelf(resourceUri);

    return Response.created(resourceUri).entity(resourceBuilder.document()).build();
  }

  /**
   * Returns the request's context-data map after its dates have been converted in place by the
   * date converter. A null map becomes an empty map, so the command never carries null context
   * data.
   */
  private Map<String, Object> extractContextData(UserCreateRequest attributes) {
    Map<String, Object> contextData = attributes.getContextData();
    if (contextData == null) {
      return Collections.emptyMap();
    }

    dateConverter.get().transformDates(contextData);
    return contextData;
  }

  /**
   * Builds the user query shared by retrieve and export. A null caseSensitive falls back to the
   * configured default. Case-insensitive context-data search is used only when the request is
   * case-insensitive and the settings allow it. For example, caseSensitive=false with the setting
   * off passes (true, false) to withFilter; caseSensitive=true passes (false, false).
   */
  private UserStoreQuery createQueryForValidatedParameters(PageParameter pageParameter, FilterParameter filterParameter, SortParameter sortParameter, @Nullable Boolean caseSensitive) {

    QuerySettings settings = querySettings.get();
    if (caseSensitive == null) {
      caseSensitive = settings.caseSensitivityDefault();
    }
    boolean caseInsensitive = !caseSensitive;

    // Configured static conjunctions and restriction providers are applied together with the
    // client's filter. The context-data columns come from the same filter that is passed to
    // withFilter.
    return UserStoreQuery.on(userStore.get(), userListDetailLoader.get())
      .withStaticConjunctions(settings.restrictions())
      .withAdditionalFilterRestrictionProviders(settings.restrictionProviders())
      .withContextDataFiltering(collectContextDataFilterColumns(filterParameter))
      .withFilter(filterParameter, caseInsensitive, caseInsensitive && settings.allowsCaseInsensitiveContextDataSearch())
      .withSorter(sortParameter)
      .withPager(pageParameter);
  }

  /**
   * replaceQueryParam called with only a name and no values removes that parameter from the
   * builder entirely.
   */
  private void removeParametersWithName(UriBuilder uri, String... names) {
    Stream.of(names).forEach(uri::replaceQueryParam);
  }

  public static final class HasExportParameter implements Predicate<ExternalUriInfo> {

    @Inject
    public HasExportParameter() {
    }

    @Override
    public boolean test(ExternalUriInfo uri) {
      return StringUtils.isNotBlank(uri.getQueryParameters().getFirst(EXPORT));
    }

  }
}
