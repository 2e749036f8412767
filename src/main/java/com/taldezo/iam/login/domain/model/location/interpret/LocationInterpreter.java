package com.taldezo.iam.login.domain.model.location.interpret;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.api.domain.model.location.extract.URIValueExtractor;
import com.taldezo.iam.login.application.configuration.location.interpret.LocationInterpreterConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

/**
 * This class has 4 members. The first, uriTransformationProcessor may transform the URI, and even veto. The veto will result in the default value. The
 * second, the uriValueExtractors may extract a String from the transformed URI, or not. If none of the uriValueExtractors extracts something, the
 * interpretation process will be stopped and the result will be the default value.
 * <p>
 * Then, the extracted String will possibly be transformed again, and this transformation may even veto - leading again to the default value.
 * <p>
 * Note: uriValueExtractors are evaluated in the order defined, and the first result that actually returns a value is used.
 */
@LogicForConfig(LocationInterpreterConfig.class)
public final class LocationInterpreter {

  private static final ELogger LOG = ELoggerFactory.getLogger(LocationInterpreter.class);

  /**
   * Returned on any veto or when nothing is extracted. It may itself be empty.
   */
  private final Optional<String> defaultValue;
  private final TransformationProcessor<URI> uriTransformationProcessor;
  private final List<URIValueExtractor> uriValueExtractors;
  private final TransformationProcessor<String> stringTransformationProcessor;

  @Inject
  @Builder
  public LocationInterpreter(Optional<String> defaultValue,
                             TransformationProcessor<URI> uriTransformationProcessor,
                             List<URIValueExtractor> uriValueExtractors,
                             TransformationProcessor<String> stringTransformationProcessor) {
    this.defaultValue = defaultValue;
    this.uriTransformationProcessor = uriTransformationProcessor;
    this.uriValueExtractors = uriValueExtractors;
    this.stringTransformationProcessor = stringTransformationProcessor;
  }

  /**
   * The stages run in a fixed order: transform the URI, extract a value, transform that value.
   * Each stage can end the run with the default.
   */
  public Optional<String> interpret(URI uri) {
    final TransformationResult<URI> uriTransformationResult = transformURI(uri);

    if (uriTransformationResult.isVeto()) {
      LOG.debug(String.format("Interpretation vetoed by URI transformation chain. Returning %s.", defaultValueAsString()));
      return defaultValue;
    }

    // Extraction works on the transformed URI, not the one passed in.
    final Optional<String> extractedValue = extractURIValue(uriTransformationResult.getValue());
    if (extractedValue.isEmpty()) {
      LOG.debug(String.format("Extraction produces no value. Returning default ('%s').", defaultValueAsString()));
      return defaultValue;
    } else {
      LOG.debug(String.format("Extracted value '%s' from URI", extractedValue.get()));
    }

    final TransformationResult<String> stringTransformationResult = transformString(extractedValue.get());
    if (stringTransformationResult.isVeto()) {
      LOG.debug(String.format("Interpretation vetoed by String transformation chain. Returning %s.", defaultValueAsString()));
      return defaultValue;
    }

    // A result that is not a veto but carries no value gives an empty Optional, not the default.
    return Optional.ofNullable(stringTransformationResult.getValue());
  }

  private TransformationResult<URI> transformURI(URI uri) {
    TransformationResult<URI> result = uriTransformationProcessor.transformToResult(uri);
    // The equality check only keeps unchanged URIs out of the log. The result is returned either
    // way.
    if (result.hasValue() && !result.getValue().equals(uri))
      LOG.debug(String.format("Transformed URI '%s' to '%s'", uri.toString(), result.getValue().toString()));
    return result;
  }

  private Optional<String> extractURIValue(URI uri) {
    // Without any extractors, the whole URI is the extracted value.
    if (uriValueExtractors.isEmpty()) {
      return Optional.of(uri.toString());
    }

    // The first present value wins, and later extractors are not called.
    for (URIValueExtractor extractor : uriValueExtractors) {
      Optional<String> value = extractor.extractFrom(uri);
      if (value.isPresent()) {
        return value;
      }
    }
    return Optional.empty();
  }

  private TransformationResult<String> transformString(String value) {
    TransformationResult<String> result = stringTransformationProcessor.transformToResult(value);
    // As with the URI, only an actual change is logged.
    if (result.hasValue() && !result.getValue().equals(value)) LOG.debug(String.format("Transformed extracted value to '%s'", result.getValue()));
    return result;
  }

  private String defaultValueAsString() {
    return defaultValue.isEmpty() ? "no value" : "'" + this.defaultValue.get() + "'";
  }

}
