package com.taldezo.iam.login.domain.model.location.extract;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.api.domain.model.location.extract.URIValueExtractor;
import com.taldezo.iam.login.application.configuration.location.extract.QueryParameterURIValueExtractorConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.Strings;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URIBuilder;

/**
 * A URIValueExtractor that extracts the value of a query parameter, which is specified by name. If allowed patterns are configured, only values
 * that fully match at least one of them are considered; otherwise every value of the parameter is. The first value considered is returned.
 */
@LogicForConfig(QueryParameterURIValueExtractorConfig.class)
public class QueryParameterURIValueExtractor implements URIValueExtractor {

  private static final ELogger LOG = ELoggerFactory.getLogger(QueryParameterURIValueExtractor.class);
  @Getter
  private final String parameterName;
  private final List<Pattern> allowedUriPatterns;

  @Inject
  @Builder
  public QueryParameterURIValueExtractor(String parameterName, List<Pattern> allowedUriPatterns) {
    this.parameterName = parameterName;
    // A null list becomes empty, which lets every value of the parameter through rather than none.
    this.allowedUriPatterns = (allowedUriPatterns == null) ? List.of() : allowedUriPatterns;
  }

  @Override
  public Optional<String> extractFrom(URI uri) {
    // URIBuilder decodes the query as UTF-8. Names are compared case-sensitively, and a repeated
    // parameter gives several values in query order.
    List<String> paramValues = new URIBuilder(uri, StandardCharsets.UTF_8)
        .getQueryParams().stream()
        .filter(it -> Strings.CS.equals(it.getName(), parameterName))
        .map(NameValuePair::getValue)
        .toList();

    Optional<String> firstAllowedParamValue = paramValues.stream()
        .filter(uriCandidate -> allowedUriPatterns.isEmpty() ||
            allowedUriPatterns.stream().anyMatch(pattern -> pattern.matcher(uriCandidate).matches()))
        .findFirst();

    // Logs only when the parameter was present but every value was rejected. A missing parameter
    // logs nothing.
    if (!paramValues.isEmpty() && firstAllowedParamValue.isEmpty()) {
      LOG.debug(String.format("No parameter value for parameter '%s' was allowed.", parameterName));
    }

    return firstAllowedParamValue;
  }

}
