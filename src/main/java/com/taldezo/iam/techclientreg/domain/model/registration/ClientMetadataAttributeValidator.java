/*
 * Checks a single client metadata value against a length limit and then an acceptance rule,
 * logging the reason for any rejection. The two convenience overloads turn a regex or an
 * allowed-value list into a predicate for the general check.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Validator for client metadata attributes.
 */
final class ClientMetadataAttributeValidator {

  private static final ELogger LOG = ELoggerFactory.getLogger(ClientMetadataAttributeValidator.class);

  @Inject
  public ClientMetadataAttributeValidator() {}


  boolean isValidMetadataAttribute(
    @SuppressWarnings("SameParameterValue") String description,
    String requestedValue,
    int maxLength,
    Pattern pattern
  ) {
    // The pattern must match the whole value, not just a part of it.
    return isValidMetadataAttribute(description, requestedValue, maxLength, v -> pattern.matcher(v).matches());
  }

  boolean isValidMetadataAttribute(
    @SuppressWarnings("SameParameterValue") String description,
    String requestedValue,
    int maxLength,
    List<String> allowedValues
  ) {
    // Exact, case-sensitive membership in the allowed list.
    return isValidMetadataAttribute(description, requestedValue, maxLength, allowedValues::contains);
  }

  boolean isValidMetadataAttribute(
    @SuppressWarnings("SameParameterValue") String description,
    String requestedValue,
    int maxLength,
    Predicate<String> isValid
  ) {
    // Length is checked first, so the predicate never runs on oversized input; with maxLength 200,
    // a 201-character value fails here.
    if (requestedValue.length() > maxLength) {
      LOG.info(description + " value received from the client exceeds length limit: "
        + LogUtil.logSafeString(requestedValue));
      return false;
    }
    // Reached only for values within the limit; a failing predicate rejects the value.
    if (!isValid.test(requestedValue)) {
      LOG.info("Invalid " + description + " value received form the client: "
        + LogUtil.logSafeString(requestedValue));
      return false;
    }
    return true;
  }
}
