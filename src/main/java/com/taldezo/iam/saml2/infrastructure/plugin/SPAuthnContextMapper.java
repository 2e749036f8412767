package com.taldezo.iam.saml2.infrastructure.plugin;

import com.sun.identity.saml2.plugins.DefaultSPAuthnContextMapper;

/**
 * SP authn context mapper using the default OpenAM implementation {@link DefaultSPAuthnContextMapper}.
 */
public class SPAuthnContextMapper extends DefaultSPAuthnContextMapper {

}
