/*
 * Pairs a search item name with whether it is enabled.
 */
package com.taldezo.iam.admin.application.service.settings;

public record UserProfileItemSearchItem(String name, boolean enabled) {}
