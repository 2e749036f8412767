/*
 * Holds the admin app's system details for a response, including languages, time zone, license,
 * page settings and UI options, built through the Lombok builder or the all-args constructor.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.taldezo.iam.admin.application.service.settings.AdminappPageSettings;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@Builder
public class AdminappSystem {

    @NonNull String instance;
    @NonNull String startPage;
    boolean recoveryMode;
    boolean oldConfigEditorEnabled;
    @NonNull String version;
    String instanceTag;
    @NonNull String defaultLanguage;
    @NonNull List<String> supportedLanguages;
    @NonNull String timeZoneId;
    @NonNull AdminappLicenseOverview license;
    @NonNull AdminappPageSettings settings;
    @NonNull String skin;
    @NonNull String afterLogoutUrl;
    /**
     * Primitive, so a builder that never sets it yields 0.
     */
    int maxPageSize;
}
