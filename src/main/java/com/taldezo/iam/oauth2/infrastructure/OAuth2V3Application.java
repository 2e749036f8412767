/*
 * Builds the V3 application from OAuth2V3ApplicationDefinition, then sets two Jersey server
 * properties once the base configuration is done.
 */
package com.taldezo.iam.oauth2.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

import jakarta.ws.rs.core.Configurable;

import org.glassfish.jersey.server.ServerProperties;

public final class OAuth2V3Application extends IamRestApplication {

    public OAuth2V3Application() {
        super(new OAuth2V3ApplicationDefinition());
    }

    @Override
    public void configure(Configurable<?> configurableApplication) {
        super.configure(configurableApplication);

        // A value of true leaves relative URIs in Location headers unresolved, and false keeps
        // error statuses reported via the servlet sendError call instead of setStatus.
        property(ServerProperties.LOCATION_HEADER_RELATIVE_URI_RESOLUTION_DISABLED, true);
        property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, false);
    }
}
