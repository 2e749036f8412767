/*
 * Immutable holder of two nullable settings maps, vascoOtp and vascoCronto, created through the
 * Lombok builder.
 */
package com.taldezo.iam.admin.application.service.settings;

import jakarta.annotation.Nullable;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class TokenManagerSettings implements Settings {

    @Nullable
    Map<String, Object> vascoOtp;

    @Nullable
    Map<String, Object> vascoCronto;

}
