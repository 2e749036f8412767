package com.taldezo.iam.factor.application.configuration.fido;

/**
 * Marker type of the AAGUID mapping configs, each of which maps AAGUIDs to descriptions of FIDO authenticators.
 */
public interface FidoAaguidMappingsConfig {

}
