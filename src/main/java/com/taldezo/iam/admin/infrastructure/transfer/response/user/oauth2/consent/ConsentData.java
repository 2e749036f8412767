/*
 * Single OAuth2 consent decision for one scope, server and client, with its status and storage
 * time, filled through setters or the positional constructor.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.oauth2.consent;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The type name is written inline here, unlike the sibling classes that expose it as a constant.
 */
@JsonTypeName("user.oauth2.consent")
@Data
@AllArgsConstructor
@NoArgsConstructor
public final class ConsentData {

    @Schema(description = "The name of the scope that was granted or denied.")
    private String scope;

    @Schema(description = "The ID of the authorization server the consent was granted or denied on.")
    private String authorizationServerId;

    @Schema(description = "The ID of the client the consent was granted or denied to.")
    private String clientId;

    @Schema(description = "The decision of the content, either 'granted' or 'denied'.")
    private String status;

    @Schema(description = "The date and time the consent decision was stored.")
    private Date updatedAt;
}
