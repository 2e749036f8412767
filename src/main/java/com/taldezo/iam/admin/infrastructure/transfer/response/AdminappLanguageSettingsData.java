/*
 * Language settings for the admin app, holding the default language and the list of supported
 * languages.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(AdminappLanguageSettingsData.ADMINAPP_LANGUAGES)
public class AdminappLanguageSettingsData {
    public static final String ADMINAPP_LANGUAGES = "adminapp.languages";

    private String defaultLanguage;

    private List<String> supportedLanguages;
}
