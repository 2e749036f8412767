/*
 * Lets each additional-origin config type produce the FidoOrigin it stands for, so callers can
 * collect accepted origins without knowing the concrete type.
 */
package com.taldezo.iam.factor.application.configuration.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoOrigin;

/**
 * An origin that is accepted during FIDO registration and authentication on top of the web origin of the relying
 * party.
 */
public interface FidoAdditionalOriginConfig {

    FidoOrigin getWebAuthnOrigin();
}
