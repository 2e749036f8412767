package com.taldezo.iam.factor.domain.model.fido;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.Value;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * The name (model) of the FIDO authenticator.
 */
@Value
@FieldDefaults(level = PRIVATE)
public class FidoAuthenticatorModel {

  private static final ELogger LOG = ELoggerFactory.getLogger(FidoAuthenticatorModel.class);

  /**
   * Counted in UTF-16 chars, as String.length counts them.
   */
  public static final int MAX_LENGTH = 200;

  String model;

  private FidoAuthenticatorModel(String model) {
    this.model = sanitize(model);
  }

  /**
   * @throws IllegalArgumentException in case of blank string or limit of 200 characters exceeded.
   */
  public static FidoAuthenticatorModel authenticatorModel(String model) throws IllegalArgumentException {
    return new FidoAuthenticatorModel(model);
  }

  /**
   * @return the sanitized input.
   * @throws IllegalArgumentException in case of blank string or limit of 200 characters exceeded.
   */
  private static String sanitize(String name) {
    // This only validates: the name is returned unchanged. Null, empty and whitespace-only names
    // are all blank.
    if (StringUtils.isBlank(name) || name.length() > MAX_LENGTH) {
      throw new IllegalArgumentException("Blank string or limit of " + MAX_LENGTH + " characters exceeded.");
    } else {
      return name;
    }
  }

  public static boolean isValid(String name) {
    try {
      sanitize(name);
      return true;
    } catch (IllegalArgumentException e) {
      // isValid never throws. The rejected name is logged at debug level.
      LOG.debug(String.format("The string '%s' is not a valid FIDO authenticator model name. Cause: %s", name, e.getMessage()));
      return false;
    }
  }

  @Override
  public String toString() {
    return model;
  }
}
