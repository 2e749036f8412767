/*
 * Holds one password policy violation as a description, a string resource key and a parameter map,
 * and converts it to and from MapifiedValues. mapify stores the three fields under fixed keys.
 * demapify reads them back through the private two-argument constructor and copies each parameter
 * entry through addParameter into the violation's own map.
 */
package com.taldezo.iam.common.api.domain.model.password;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * a password policy violation. 
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PasswordPolicyViolation implements Mapifiable {

  /**
   * These are resource keys callers can assign with setStringResourceKey; a violation made by the
   * public constructor starts with DEFAULT_KEY.
   */
  public static final String DEFAULT_KEY = "new-password-backend-constraints";
  public static final String ON_BLACKLIST_KEY = "pwd-on-blacklist";
  public static final String CHAR_FORBIDDEN_KEY = "pwd-char-forbidden"; 
  public static final String REQUIRED_CHAR_KEY = "pwd-char-required";
  public static final String SAME_AS_OLD_KEY = "new-same-as-old";
  public static final String TOO_LONG_KEY = "pwd-too-long";
  public static final String TOO_SHORT_KEY = "pwd-too-short";
  public static final String TOO_SILLY_KEY = "pwd-too-silly";
  public static final String TOO_YOUNG_KEY = "pwd-too-young";
  public static final String VALID_FLAG_KEY = "pwd-valid-flag-violation";
  public static final String EXPIRED_KEY = "pwd-expired";
  public static final String CONTAINED_IN_HISTORY = "pwd-history-violation";
  public static final String NOT_UNIQUE = "pwd-not-unique-violation";

  private static final String DESCRIPTION_KEY = "description";
  private static final String RESOURCE_KEY = "resource";
  private static final String PARAMETERS_KEY = "parameters";

  @Getter
  private String description;
  @Getter
  @Setter
  private String stringResourceKey = DEFAULT_KEY;
  @Getter
  private final Map<String, Object> parameters = new HashMap<>();

  /**
   * The default description ends with the runtime class's simple name, so a subclass instance
   * reports its own name.
   */
  public PasswordPolicyViolation() {
    this.description = "Password policy violation " + this.getClass().getSimpleName();
  }

  /**
   * Returns this so calls can be chained; a null desc throws NullPointerException and leaves the
   * description unchanged.
   */
  public PasswordPolicyViolation setDescription(@NonNull final String desc) {
    if (desc != null) {
      this.description = desc;
    } else {
      throw new NullPointerException("desc is marked non-null but is null");
    }
    return this;
  }

  /**
   * A null key or value throws NullPointerException; a repeated key replaces the earlier value.
   */
  public void addParameter(@NonNull final String key, @NonNull final Object value) {
    if (key != null) {
      if (value != null) {
        this.parameters.put(key, value);
      } else {
        throw new NullPointerException("value is marked non-null but is null");
      }
    } else {
      throw new NullPointerException("key is marked non-null but is null");
    }
  }

  public MapifiedValues mapify() {
    final Map<String, Object> values = new HashMap<>();
    values.put(DESCRIPTION_KEY, description);
    values.put(RESOURCE_KEY, stringResourceKey);
    values.put(PARAMETERS_KEY, parameters);
    return new MapifiedValues(values);
  }

  /**
   * Description and resource must be Strings or null, or the cast throws ClassCastException; a
   * null resource leaves the key null rather than DEFAULT_KEY.
   */
  public static PasswordPolicyViolation demapify(MapifiedValues values) {
    final PasswordPolicyViolation violation = new PasswordPolicyViolation(
      (String) values.get(DESCRIPTION_KEY),
      (String) values.get(RESOURCE_KEY));
    // Each entry passes through addParameter, so a null key or value throws NullPointerException.
    parameters(values).asMap().forEach(violation::addParameter);
    return violation;
  }

  protected static MapifiedValues parameters(MapifiedValues values) {
    return values.getValues(PARAMETERS_KEY);
  }

}
