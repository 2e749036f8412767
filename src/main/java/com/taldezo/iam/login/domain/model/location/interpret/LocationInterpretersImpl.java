/*
 * Pairs a selection pattern with named LocationInterpreter instances. canInterpret tests the URI
 * string against the pattern, and interpret runs every named interpreter on the same URI, storing
 * each present result under its name in a LocationInterpretation.
 */
package com.taldezo.iam.login.domain.model.location.interpret;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.login.api.domain.model.location.interpret.LocationInterpretation;
import com.taldezo.iam.login.api.domain.model.location.interpret.LocationInterpreters;
import com.taldezo.iam.login.application.configuration.location.interpret.LocationInterpretersConfigImpl;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.Builder;

@LogicForConfig(LocationInterpretersConfigImpl.class)
@Builder
public class LocationInterpretersImpl implements LocationInterpreters {
  private final Pattern selectionPattern;

  private final Map<String, LocationInterpreter> locationInterpreters;

  @Inject
  public LocationInterpretersImpl(Pattern selectionPattern, Map<String, LocationInterpreter> locationInterpreters) {
    this.selectionPattern = selectionPattern;
    this.locationInterpreters = locationInterpreters;
  }

  @Override
  public boolean canInterpret(URI location) {
    // matches() requires the whole URI string to match, unlike the find() used by
    // RegexURIValueExtractor, so a pattern matching only part of the URI returns false.
    return selectionPattern.matcher(location.toString()).matches();
  }

  @Override
  public LocationInterpretation interpret(URI uri) {
    final Map<String, String> result = new HashMap<>();
    for (Map.Entry<String, LocationInterpreter> entry : locationInterpreters.entrySet()) {
      // A name whose interpreter yields no value, including an empty default, gets no entry in the
      // map.
      entry.getValue().interpret(uri).ifPresent(val -> result.put(entry.getKey(), val));
    }
    return new LocationInterpretation(result);
  }
}
