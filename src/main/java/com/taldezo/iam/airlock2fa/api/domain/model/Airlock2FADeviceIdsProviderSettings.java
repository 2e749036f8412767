package com.taldezo.iam.airlock2fa.api.domain.model;

/**
 * The label of a preconfigured device ids provider and whether it leaves out devices in their cooldown period.
 */
public record Airlock2FADeviceIdsProviderSettings(String description, boolean respectCooldownPeriod) {}
