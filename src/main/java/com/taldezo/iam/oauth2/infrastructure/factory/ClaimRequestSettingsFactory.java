/*
 * Converts claim request configuration entries into ClaimRequestSettings, one per entry and in the
 * same order, copying the claim name and values and translating the requirement and top-level
 * member enums by constant name.
 */
package com.taldezo.iam.oauth2.infrastructure.factory;

import com.taldezo.iam.oauth2.application.configuration.ClaimRequestConfig;
import com.taldezo.iam.oauth2.domain.model.client.communication.ClaimRequestSettings;

import java.util.List;
import java.util.stream.Collectors;

public final class ClaimRequestSettingsFactory
{
  private ClaimRequestSettingsFactory()
  {

  }

  /**
   * An empty input list yields an empty list; callers use the result for both communicator and
   * parser settings.
   */
  public static List<ClaimRequestSettings> mapClaimRequestSettings(List<ClaimRequestConfig> claimRequest)
  {
    return claimRequest.stream()
                       .map(ClaimRequestSettingsFactory::mapClaimRequestSettings)
                       .collect(Collectors.toList());
  }

  private static ClaimRequestSettings mapClaimRequestSettings(ClaimRequestConfig claimRequestConfig)
  {
    return ClaimRequestSettings.builder()
                               .claim(claimRequestConfig.getClaim())
                               .values(claimRequestConfig.getValues())
                               .requirement(mapRequirement(claimRequestConfig))
                               .topLevelMember(mapTopLevelMember(claimRequestConfig))
                               .build();
  }

  private static ClaimRequestSettings.ClaimRequestMember mapTopLevelMember(ClaimRequestConfig claimRequestConfig)
  {
    // Matches by name only: the config constant's name() must equal a ClaimRequestMember constant
    // exactly, or valueOf throws IllegalArgumentException; a null top-level member fails with
    // NullPointerException.
    return ClaimRequestSettings.ClaimRequestMember.valueOf(claimRequestConfig.getTopLevelMember().name());
  }

  private static ClaimRequestSettings.ClaimRequestRequirement mapRequirement(ClaimRequestConfig claimRequestConfig)
  {
    // Same name-matching rule as the top-level member, applied to the requirement enum.
    return ClaimRequestSettings.ClaimRequestRequirement.valueOf(claimRequestConfig.getRequirement().name());
  }
}
