/*
 * Serves a log file's contents over REST, either as a JSON:API resource document or as a
 * plain-text download. getLogs resolves the log key through LogService and answers 404 for an
 * unknown key. Otherwise it turns the JSON:API filter, sort and page parameters into
 * LogSearchProperties and dispatches on the requested format. The JSON path validates the filter
 * patterns and maps each Log to LogsData.LogData, while the plain-text path joins raw lines into
 * an attachment. LogService is fetched from its Provider on each use.
 */
package com.taldezo.iam.admin.infrastructure.service;

import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.error.ErrorDocument;
import ch.ergon.restal.jsonapi.parameter.FilterParameter;
import ch.ergon.restal.jsonapi.parameter.PageParameter;
import ch.ergon.restal.jsonapi.parameter.SortParameter;

import com.taldezo.iam.admin.application.service.logs.LogSearchProperties;
import com.taldezo.iam.admin.application.service.logs.LogService;
import com.taldezo.iam.admin.application.service.logs.LogSort;
import com.taldezo.iam.admin.domain.model.logs.LogFileInfo;
import com.taldezo.iam.admin.infrastructure.transfer.response.LogsData;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.logs.Log;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import ma.glasnost.orika.MapperFacade;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public final class RestResponseLogsService {

  private static final ELogger LOG = ELoggerFactory.getLogger(RestResponseLogsService.class);
  /**
   * FastDateFormat is thread-safe, so one shared instance can format file names for concurrent
   * requests.
   */
  private static final FastDateFormat FILE_DATE_FORMAT =
      FastDateFormat.getInstance("yyyyMMddHHmmss");
  private static final Pattern DOUBLE_EQUALS = Pattern.compile("==");

  private final Provider<LogService> logService;
  private final MapperFacade mapper;

  @Inject
  public RestResponseLogsService(Provider<LogService> logService, MapperFacade mapper) {
    this.logService = logService;
    this.mapper = mapper;
  }

  public Response getLogs(
      String logKey,
      FilterParameter filterParameter,
      SortParameter sortParameter,
      PageParameter pageParameter,
      LogResponseFormat responseFormat,
      int defaultPageSize) {
    // The key comes from the request and is quoted with logSafeQuote before being logged. A
    // missing file gives 404 with an error pointing at "logFile".
    Optional<LogFileInfo> logFile = logService.get().findLogFile(logKey);
    if (logFile.isEmpty()) {
      LOG.debug(String.format("No log file found for key %s", LogUtil.logSafeQuote(logKey)));
      ErrorDocument error =
          ValidationToErrorMapper.error(
              GenericRestErrorCode.VALIDATION_FAILED, GenericError.INVALID_VALUE, "logFile");
      return Response.status(Response.Status.NOT_FOUND).entity(error).build();
    }

    LogSearchProperties search =
        createLogSearch(logFile.get(), filterParameter, sortParameter, pageParameter, defaultPageSize);
    // The switch covers both enum constants, so no default branch is needed.
    return switch (responseFormat) {
      case JSON -> getJsonLogs(search);
      case PLAIN_TEXT -> getPlaintextLogs(search);
    };
  }

  private Response getJsonLogs(LogSearchProperties search) {
    // Invalid content patterns are rejected with 400 naming "filter[content]" before any log line
    // is read.
    if (!logService.get().areValidPatterns(search)) {
      ErrorDocument error =
          ValidationToErrorMapper.error(
              GenericRestErrorCode.VALIDATION_FAILED, GenericError.INVALID_VALUE, "filter[content]");
      return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
    }

    LogsData.LogsDataBuilder logs = LogsData.builder();
    List<Log> logLines = logService.get().getLogs(search);
    logLines.stream()
        .map(log -> mapper.map(log, LogsData.LogData.class))
        .forEach(logs::logLine);

    // The log file key becomes the resource id of the returned document.
    return Response.ok(ResourceObject.builder(search.logFile().key(), logs.build()).document())
        .build();
  }

  private Response getPlaintextLogs(LogSearchProperties search) {
    List<String> logLines = logService.get().getRawLogs(search);

    // Lines are joined with CRLF; an empty result gives an empty body.
    String logs = String.join("\r\n", logLines);
    return Response.ok()
        .header("Content-Type", "text/plain") // MediaType.TEXT_PLAIN
        .header("Content-Disposition", constructContentDispositionHeaderValue(search.logFile()))
        .header("Pragma", "")
        .header("Cache-Control", "")
        .entity(logs)
        .build();
  }

  private LogSearchProperties createLogSearch(
      LogFileInfo logFileInfo,
      FilterParameter filterParameter,
      SortParameter sortParameter,
      PageParameter pageParameter,
      int defaultPageSize) {
    LogSearchProperties.LogSearchPropertiesBuilder builder =
        LogSearchProperties.builder()
            .logFile(logFileInfo)
            .numberOfMessages(limit(pageParameter, defaultPageSize))
            .filterPattern(filter(filterParameter));
    addSorting(builder, sortParameter);

    return builder.build();
  }

  /**
   * Any non-positive page limit falls back to the default. For example, a limit of 0 with default
   * 100 yields 100, and a limit of 20 yields 20.
   */
  private static int limit(PageParameter pageParameter, int defaultPageSize) {
    return pageParameter.getLimit() > 0 ? pageParameter.getLimit() : defaultPageSize;
  }

  /**
   * Returns null when there is no filter or no pattern after the separator, and only the first
   * filter is considered. For example, "content==ERROR.*" splits into ["content", "ERROR.*"] and
   * yields "ERROR.*", while "content==" splits into ["content"] and yields null.
   */
  private static String filter(FilterParameter filterParameter) {
    if (filterParameter.getFilters().isEmpty()) {
      return null;
    }
    // the filter has the form "<field>==<pattern>"; only the pattern is used
    String contentFilter = filterParameter.getFilters().getFirst();
    String[] split = DOUBLE_EQUALS.split(contentFilter);
    if (split.length > 1) {
      return split[1];
    }
    return null;
  }

  private static void addSorting(
      LogSearchProperties.LogSearchPropertiesBuilder search, SortParameter sortParameter) {
    String criteria = sortParameter.getCriteria();
    // NONE is set first so that a request without sort criteria still has a defined sort. For
    // example, "-timestamp" becomes sortBy "timestamp" with sortAscending false.
    search.sortBy(LogSort.NONE);
    if (StringUtils.isNotEmpty(criteria)) {
      boolean descending = criteria.charAt(0) == '-'; // a leading '-' marks descending order
      if (descending) {
        criteria = criteria.substring(1);
      }
      search.sortBy(LogSort.ofString(criteria));
      search.sortAscending(!descending);
    }
  }

  private static String constructContentDispositionHeaderValue(LogFileInfo logFile) {
    // The timestamp is the current time in the default time zone, formatted as yyyyMMddHHmmss.
    String dateString = FILE_DATE_FORMAT.format(new Date());
    // Slashes in zone ids such as "Europe/Zurich" become "Europe_Zurich", so the zone id adds no
    // path separator to the file name.
    String timeZoneId = TimeZone.getDefault().getID().replace("/", "_");
    return String.format("attachment; filename=%s-timestampsIn-%s-%s.log", logFile.key(), timeZoneId, dateString);
  }

  public enum LogResponseFormat {
    JSON,
    PLAIN_TEXT
  }

  /**
   * Tests if the query parameter {@code export=plaintext} is present in a request URI.
   */
  public static final class HasPlaintextExportParameter implements Predicate<ExternalUriInfo> {

    @Inject
    public HasPlaintextExportParameter() {
    }

    @Override
    public boolean test(ExternalUriInfo uriInfo) {
      // Only the first "export" value is compared, exactly and case-sensitively. An absent
      // parameter gives null and therefore false.
      return "plaintext".equals(uriInfo.getQueryParameters().getFirst("export"));
    }
  }
}
