package com.taldezo.iam.core.application.configuration.waf;

/**
 * Settings for all configured Gateways.
 */
public interface GatewayConfig {}
