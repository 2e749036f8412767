package com.taldezo.iam.core.application.configuration.fido;

/**
 * Marker interface for specific implementations to
 * contain global settings for all {@code FidoEngine}.
 */
public interface FidoGlobalSettings {
}
