/*
 * Exposes the query-parameter name and the list of allowed URI patterns from
 * QueryParameterURIValueExtractorConfig as plain String and List<Pattern> bindings.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.location.extract.QueryParameterURIValueExtractorConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.regex.Pattern;

@ModuleForConfig(QueryParameterURIValueExtractorConfig.class)
public class QueryParameterURIValueExtractorModule extends PrivateModule {
  @Provides
  @Exposed
  String provideParameterName(QueryParameterURIValueExtractorConfig config) {
    return config.getParameterName();
  }

  @Exposed
  @Provides
  List<Pattern> allowedUriPatterns(QueryParameterURIValueExtractorConfig config) {
    return config.getAllowedUriPatterns();
  }

  /**
   * There is nothing to bind here, because the provider methods are the module's only bindings.
   */
  @Override
  protected void configure() {
    // ignore
  }
}
