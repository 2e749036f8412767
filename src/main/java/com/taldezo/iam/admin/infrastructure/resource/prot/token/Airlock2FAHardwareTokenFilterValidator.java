/*
 * Converts a JSON:API filter on hardware tokens into either a filter builder or a 400 response.
 * The filter is parsed, and any disjunction that does not hold exactly one condition is rejected
 * as OR filtering. Each remaining condition is offered to archived (EQUALS, boolean), assigned
 * (EQUALS, boolean) and serialNumber (CONTAINS, substring), and a matching one is applied to the
 * builder. The first failing condition ends validation, and conditions on any other property name
 * are skipped without error.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.token;

import ch.ergon.restal.jsonapi.parameter.FilterParameter;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenFilter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Airlock2FAHardwareTokenFilterValidator {

  @Inject
  public Airlock2FAHardwareTokenFilterValidator() {
  }

  public TokenFilterValidationResult validate(FilterParameter filterParameter) {
    List<FilterParameter.Disjunction> disjunctionOfConditions = filterParameter.parse();
    //filter OR terms not supported
    boolean containsOrTerms =
        disjunctionOfConditions.stream().anyMatch(d -> d.getConditions().size() != 1);
    if (containsOrTerms) {
      return new TokenFilterValidationResult(
          ErrorResponse.badRequest().log("OR filtering is not supported.").build().toResponse());
    }

    Airlock2FAHardwareTokenFilter.Airlock2FAHardwareTokenFilterBuilder tokenFilter =
        Airlock2FAHardwareTokenFilter.builder();

    for (FilterParameter.Disjunction disjunction : disjunctionOfConditions) {
      // getFirst always finds an element because the check above lets through only
      // single-condition disjunctions.
      FilterParameter.Condition condition = disjunction.getConditions().getFirst();

      // The same condition is offered to all three properties; at most one name matches, so the
      // other calls return empty. The suppliers are lazy, so a value is only converted after name
      // and operator match.
      Optional<Response> errorResponse =
          evaluateFilterCondition(
              "archived",
              tokenFilter::archived,
              () -> toBoolean(condition).orElseThrow(() -> illegalValue(condition)),
              condition,
              FilterParameter.Operator.EQUALS);
      if (errorResponse.isPresent()) {
        return new TokenFilterValidationResult(errorResponse.get());
      }

      errorResponse =
          evaluateFilterCondition(
              "assigned",
              tokenFilter::assigned,
              () -> toBoolean(condition).orElseThrow(() -> illegalValue(condition)),
              condition,
              FilterParameter.Operator.EQUALS);
      if (errorResponse.isPresent()) {
        return new TokenFilterValidationResult(errorResponse.get());
      }

      errorResponse =
          evaluateFilterCondition(
              "serialNumber",
              tokenFilter::serialNumberSubstring,
              condition::getValue,
              condition,
              FilterParameter.Operator.CONTAINS);
      if (errorResponse.isPresent()) {
        return new TokenFilterValidationResult(errorResponse.get());
      }
    }

    return new TokenFilterValidationResult(tokenFilter);
  }

  /**
   * Throws the ViolationException itself instead of returning it; called from orElseThrow's
   * supplier this still ends in that exception, which evaluateFilterCondition turns into a 400.
   */
  private ViolationException illegalValue(FilterParameter.Condition condition) {
    throw new ViolationException(
        String.format("Illegal filter value for '%s'.", condition.getProperty()));
  }

  /**
   * Returns empty both when the property name differs and when the value was applied; only a wrong
   * operator or a ViolationException yields a response, e.g. serialNumber with EQUALS gives "Only
   * 'CONTAINS' operator supported for 'serialNumber'."
   */
  private <T> Optional<Response> evaluateFilterCondition(
      String propertyName,
      Consumer<T> builderMethod,
      Supplier<T> valueSupplier,
      FilterParameter.Condition condition,
      FilterParameter.Operator expectedOperator) {
    if (condition.getProperty().equals(propertyName)) {
      if (condition.getOperator() != expectedOperator) {
        return Optional.of(
            ErrorResponse.badRequest()
                .log(
                    String.format(
                        "Only '%s' operator supported for '%s'.",
                        expectedOperator.name(), propertyName))
                .build()
                .toResponse());
      }

      try {
        // Exceptions other than ViolationException, from the supplier or the builder method,
        // propagate to the caller.
        builderMethod.accept(valueSupplier.get());
      } catch (ViolationException e) {
        return Optional.of(ErrorResponse.badRequest().log(e.getMessage()).build().toResponse());
      }
    }
    return Optional.empty();
  }

  /**
   * Case-insensitive with Locale.ENGLISH so lowercasing does not depend on the server locale:
   * "TRUE" gives true and "False" gives false, while null, "yes" or "1" give empty, which the
   * callers report as an illegal filter value.
   */
  private Optional<Boolean> toBoolean(FilterParameter.Condition condition) {
    if (condition.getValue() != null) {
      if ("true".equals(condition.getValue().toLowerCase(Locale.ENGLISH))) {
        return Optional.of(true);
      } else if ("false".equals(condition.getValue().toLowerCase(Locale.ENGLISH))) {
        return Optional.of(false);
      }
    }
    return Optional.empty();
  }

  /**
   * Holds exactly one of an error response or a builder, decided by which constructor was used;
   * callers test errorResponse first.
   */
  public static final class TokenFilterValidationResult {
    private final Optional<Response> errorResponse;
    private final Optional<Airlock2FAHardwareTokenFilter.Airlock2FAHardwareTokenFilterBuilder>
        tokenFilterBuilder;

    public TokenFilterValidationResult(Response errorResponse) {
      this.errorResponse = Optional.of(errorResponse);
      tokenFilterBuilder = Optional.empty();
    }

    public TokenFilterValidationResult(
        Airlock2FAHardwareTokenFilter.Airlock2FAHardwareTokenFilterBuilder tokenFilterBuilder) {
      errorResponse = Optional.empty();
      this.tokenFilterBuilder = Optional.of(tokenFilterBuilder);
    }

    @SuppressFBWarnings(justification = "generated code")
    public Optional<Response> errorResponse() {
      return errorResponse;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Optional<Airlock2FAHardwareTokenFilter.Airlock2FAHardwareTokenFilterBuilder>
        tokenFilterBuilder() {
      return tokenFilterBuilder;
    }
  }
}
