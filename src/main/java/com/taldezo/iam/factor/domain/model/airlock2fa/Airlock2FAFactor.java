/*
 * Lists the supported factors, each with a wire id, a human-readable display name and a kind.
 * isOnline and isOffline derive from the kind alone. ofDisplayName does the reverse lookup from a
 * display name back to a constant.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.Kind.OFFLINE_SESSION;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.Kind.OFFLINE_SESSIONLESS;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.Kind.ONLINE_SESSION;
import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = PRIVATE, makeFinal = true)
@Getter
@RequiredArgsConstructor
public enum Airlock2FAFactor {
  ONE_TOUCH("one_touch", "One-Touch", ONLINE_SESSION),
  ONLINE_QR_CODE("online_qr_code", "Online QR Code", ONLINE_SESSION),
  /**
   * The id "qr_code" differs from the constant name, so lookups by id must use the id field.
   */
  OFFLINE_QR_CODE("qr_code", "Offline QR Code", OFFLINE_SESSION),
  PASSCODE("passcode", "Passcode", OFFLINE_SESSIONLESS),
  MOBILE_ONLY("mobile_auth", "Mobile Only", ONLINE_SESSION),
  USERNAMELESS_QR_CODE("usernameless_qr_code", "Usernameless QR Code", ONLINE_SESSION);

  public enum Kind {
    OFFLINE_SESSIONLESS,
    OFFLINE_SESSION,
    ONLINE_SESSION
  }

  /**
   * Every constant except USERNAMELESS_QR_CODE; the set is immutable.
   */
  public static final Set<Airlock2FAFactor> USER_FACTORS =
      Set.of(ONE_TOUCH, ONLINE_QR_CODE, OFFLINE_QR_CODE, PASSCODE, MOBILE_ONLY);

  String id;
  String displayName;
  Kind kind;

  public boolean isOnline() {
    return !isOffline();
  }

  public boolean isOffline() {
    // The switch has no default, so adding a Kind constant fails compilation here until it is
    // classified.
    return switch (kind) {
      case OFFLINE_SESSION, OFFLINE_SESSIONLESS -> true;
      case ONLINE_SESSION -> false;
    };
  }

  /**
   * Matches display names exactly and case-sensitively: "Passcode" gives PASSCODE, while
   * "passcode" throws. The size check would catch two constants sharing one display name.
   */
  public static Airlock2FAFactor ofDisplayName(String displayName) {
    final List<Airlock2FAFactor> matchingFactors =
        Arrays.stream(Airlock2FAFactor.values()).filter(factor -> factor.displayName.equals(displayName)).toList();

    if (matchingFactors.isEmpty()) {
      throw new FailureException("factor with provided display name does not exist");
    }

    if (matchingFactors.size() > 1) {
      throw new FailureException("multiple factors with same display name");
    }

    return matchingFactors.getFirst();
  }
}
