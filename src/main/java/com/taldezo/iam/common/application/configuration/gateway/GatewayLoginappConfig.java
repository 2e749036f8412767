package com.taldezo.iam.common.application.configuration.gateway;

/**
 * Marker interface for a gateway login app config
 */
public interface GatewayLoginappConfig {}
