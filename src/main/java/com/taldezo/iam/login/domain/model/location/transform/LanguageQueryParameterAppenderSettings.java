package com.taldezo.iam.login.domain.model.location.transform;

/**
 * @param parameterName the name of the query parameter appended to URIs
 * @param appendCountry if {@code true}, the country part of the current user's locale will be added to the query parameter's value
 */
public record LanguageQueryParameterAppenderSettings(String parameterName, boolean appendCountry) {}
