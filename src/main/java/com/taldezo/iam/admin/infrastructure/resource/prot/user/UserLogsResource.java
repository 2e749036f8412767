/*
 * Returns the user-trail log lines of one user as a single JSON:API resource with offset and limit
 * paging links. The handler resolves the user, reads limit and offset from the sanitized page
 * parameter, and fetches a LogsSearchResult. It then builds the document in two independent parts.
 * The data part maps every returned log line into LogsData. The links part rebuilds the request
 * URI without its paging parameters and lets a Pager add them back for self, first, prev and next.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.LinkObject;
import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.parameter.Pager;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.LogsDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.LogsSearchResult;
import com.taldezo.iam.admin.infrastructure.service.UserTrailLogsRestResponseService;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.response.LogsData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.validation.SanitizedPageParameter;
import com.taldezo.iam.base.infrastructure.validation.ValidPageParameter;
import com.taldezo.iam.common.infrastructure.resource.Resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.util.HashMap;
import java.util.Map;

import ma.glasnost.orika.MapperFacade;

@Path("/users/{userId}/logs")
public final class UserLogsResource {
	/**
	 * Serves as the id of the single resource object in the response, so the document is keyed by
	 * this fixed string rather than by the user id.
	 */
	private static final String USER_TRAIL_KEY = "logViewer.usertrail.name";
	private final Provider<UserTrailLogsRestResponseService> userTrailLogsService;
	private final MapperFacade mapper;
	private final Provider<ExternalUriInfo> uriInfo;
	private final Provider<UserIdResolver> userIdResolver;

	@Inject
	public UserLogsResource(Provider<ExternalUriInfo> uriInfo, Provider<UserTrailLogsRestResponseService> logService,
			MapperFacade mapper, final Provider<UserIdResolver> userIdResolver) {
		this.uriInfo = uriInfo;
		this.userTrailLogsService = logService;
		this.mapper = mapper;
		this.userIdResolver = userIdResolver;
	}

	@GET
	@Operation(summary = "Get user log", tags = "Logs",
			description = "Retrieve the user trail log of a particular user.\nTo limit the number of logs returned, use 'page[limit]=...'." +
					"\n<div class=\"iam-resource-return\">The logs from the User Trail Log database.</div>",
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Path("/usertrail")
	@ApiResponse(responseCode = "200", description = "The response contains logs found.", content = {
			@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = LogsDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(implementation = LogsDataResourceDocument.class))
	})
	public Response getUsertrailLogs(
			@PathParam("userId") @Parameter(schema = @Schema(type = "string")) final String userIdParam,
			@Parameter(description = "Restricts the logs to those on the requested page. Currently, only 'page[limit]' is supported.") @ValidPageParameter @BeanParam SanitizedPageParameter pageParameter
	) {
		UserId userId = userIdResolver.get().resolve(userIdParam);
		// Limit and offset come from the sanitized parameter and are passed to the service and to
		// link building unchanged. The same values therefore drive both the query and the links.
		int pageLimit = pageParameter.getLimit();
		int pageOffset = pageParameter.getOffset();
		LogsSearchResult searchResult = userTrailLogsService.get().getLogs(userId, pageLimit, pageOffset);
		return Response.ok(prepareLogPagingResult(searchResult, pageLimit, pageOffset)).build();
	}

	private ResourceDocument<LogsData> prepareLogPagingResult(LogsSearchResult searchResult, int pageLimit,
			int pageOffset) {
		// The whole page of log lines becomes one resource object with no self link of its own;
		// navigation lives only in the document-level links set below.
		final ResourceObject<LogsData> logResource = ResourceObject.builder(USER_TRAIL_KEY, prepareLogsData(searchResult)).build();
		ResourceDocument<LogsData> document = new ResourceDocument<>(logResource);
		document.setLinks(preparePageLinks(searchResult, pageLimit, pageOffset));
		return document;
	}

	private LogsData prepareLogsData(LogsSearchResult searchResult) {
		LogsData.LogsDataBuilder logBuilder = LogsData.builder();
		// Each log line is mapped by Orika into a LogData entry and added in the order the search
		// result yields them.
		searchResult.logs().forEach(log -> logBuilder.logLine(mapper.map(log, LogsData.LogData.class)));
		return logBuilder.build();
	}

	private Links preparePageLinks(LogsSearchResult searchResult, int pageLimit, int pageOffset) {
		Links links = new Links();
		// The Pager builds each link from this base URI, whose paging parameters have already been
		// removed. This prevents the new page values from being appended next to the old ones.
		UriBuilder normalizedUserQuery = prepareNormalizedUserQueryLink();
		Pager pager = new Pager(normalizedUserQuery);
		links.setLinks(createPageLinks(searchResult, pager, pageLimit, pageOffset));
		return links;
	}

	private static Map<String, LinkObject> createPageLinks(LogsSearchResult searchResult, Pager pager, int pageLimit,
			int pageOffset) {
		Map<String, LinkObject> linkMap = new HashMap<>();
		// Links are keyed by the JSON:API names self, first, prev and next. Pager.buildLink takes
		// the offset first, then the limit.
		linkMap.put("self", pager.buildLink(pageOffset, pageLimit));
		// At offset 0 there is no earlier page, so first and prev are omitted. With offset 20 and
		// limit 10, first points to offset 0 and prev to offset 10. With offset 5 and limit 10,
		// prev would be -5, so Math.max clamps it to 0.
		if (pageOffset > 0) {
			linkMap.put("first", pager.buildLink(0, pageLimit));
			linkMap.put("prev", pager.buildLink(Math.max(0, pageOffset - pageLimit), pageLimit));
		}
		// Next depends only on the service's flag that the source holds more logs. With offset 20
		// and limit 10 it points to offset 30. Without the flag no next link is emitted, even if
		// the page was full.
		if (searchResult.hasMoreLogsInSource()) {
			linkMap.put("next", pager.buildLink(pageOffset + pageLimit, pageLimit));
		}
		return linkMap;
	}

	/**
	 * Starts from this class's base URI and replaces the path with the actual absolute request
	 * path, which keeps the /usertrail suffix and the concrete user id. It then copies the raw
	 * query so any other parameters survive. Calling replaceQueryParam with no values removes
	 * page[limit] and page[offset] entirely.
	 */
	private UriBuilder prepareNormalizedUserQueryLink() {
		return Resources.uri(uriInfo.get(), UserLogsResource.class)
				.replacePath(uriInfo.get().getAbsolutePath().getPath())
				.replaceQuery(uriInfo.get().getRequestUri().getRawQuery())
				.replaceQueryParam("page[limit]")
				.replaceQueryParam("page[offset]");
	}
}
