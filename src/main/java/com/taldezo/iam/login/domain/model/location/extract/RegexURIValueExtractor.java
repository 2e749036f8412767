package com.taldezo.iam.login.domain.model.location.extract;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.api.domain.model.location.extract.URIValueExtractor;
import com.taldezo.iam.login.application.configuration.location.extract.RegexURIValueExtractorConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * A URIValueExtractor that returns the value of the capturing group of a given regular expression found in the URI. Regular expressions that do
 * not have exactly 1 capturing group will not be considered (an empty optional is returned). If there is no match, or if the matched capturing group
 * has no non-blank value, then the provided optional will be empty, even if there is a match for the whole regular expression.
 */
@LogicForConfig(RegexURIValueExtractorConfig.class)
public class RegexURIValueExtractor implements URIValueExtractor {

  private static final ELogger LOG = ELoggerFactory.getLogger(RegexURIValueExtractor.class);

  /**
   * The regular expression that describes the part of the URI that should be extracted.
   */
  private final Pattern pattern;

  @Inject
  @Builder
  public RegexURIValueExtractor(Pattern pattern) {
    this.pattern = pattern;
  }

  /**
   * Search the URI and if successful, return the value of the first (and only) capturing group.
   *
   * @param uri The uri from which the desired part shall be extracted.
   * @return The value of the capturing group, if the expression has 1 capturing group, there is a match, and the group has a non-blank value
   */
  @Override
  public Optional<String> extractFrom(URI uri) {
    // find() searches anywhere in the full URI string, and only the first match is used.
    final Matcher matcher = pattern.matcher(uri.toString());
    if (!matcher.find()) return Optional.empty();

    // The group count is checked only after a match, so a pattern with the wrong number of groups
    // that never matches returns empty without logging.
    if (matcher.groupCount() != 1) {
      LOG.debug(String.format("Expected exactly 1 capturing group in regex <%s>, found %d", pattern.toString(), matcher.groupCount()));
      return Optional.empty();
    }

    // group(1) is null when an optional group took no part in the match. isNotBlank treats that
    // like an empty or whitespace-only value.
    String result = matcher.group(1);
    if (StringUtils.isNotBlank(result)) {
      return Optional.of(result);
    } else return Optional.empty();
  }

}
