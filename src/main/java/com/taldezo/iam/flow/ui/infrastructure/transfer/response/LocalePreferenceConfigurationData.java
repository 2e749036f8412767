/*
 * REST data for the UI's languages: a default language and the list offered. Jackson tags it with
 * the type name held in LOCALE_PREFERENCE_CONFIGURATION_TYPE.
 */
package com.taldezo.iam.flow.ui.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The languages of the UI.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(LocalePreferenceConfigurationData.LOCALE_PREFERENCE_CONFIGURATION_TYPE)
public class LocalePreferenceConfigurationData implements UiSettingsData {

    /**
     * Keep equal to the value of LocalePreferenceConfigurationDataTypeEnum.
     */
    public static final String LOCALE_PREFERENCE_CONFIGURATION_TYPE = "ui.languages";

    @Schema(description = "The language used if no other is chosen.")
    private String defaultLanguage;

    /**
     * Lombok's constructor and setter store the list reference as given, without copying it.
     */
    @Schema(description = "The languages the UI offers.")
    private List<String> availableLanguages;
}
