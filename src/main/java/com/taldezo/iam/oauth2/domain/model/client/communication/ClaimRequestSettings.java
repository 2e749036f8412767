/*
 * Holds one claim request: the claim name, the requested values, whether the claim is essential or
 * voluntary, and whether it targets the ID token or the userinfo member.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * The generated build() throws on a null for any field.
 */
@Getter
@Accessors(fluent = true)
@Builder
public final class ClaimRequestSettings {
  @NonNull private final String claim;
  @NonNull private final List<String> values;
  @NonNull private final ClaimRequestRequirement requirement;
  @NonNull private final ClaimRequestMember topLevelMember;

  public enum ClaimRequestRequirement {
    ESSENTIAL,
    VOLUNTARY
  }

  public enum ClaimRequestMember {
    ID_TOKEN,
    USERINFO
  }
}
