/*
 * Defines the single RADIUS exchange used for password checks: it takes the server list, a
 * prepared request holding the password, a client session, a client factory and a logger, and
 * returns the server's response.
 */
package com.taldezo.iam.common.domain.model.password.repository.radius;

import com.taldezo.iam.core.misc.util.radius.MedusaRadiusClientFactory;
import com.taldezo.iam.core.misc.util.radius.MedusaRadiusClientSession;
import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusResponse;
import com.taldezo.iam.elog.api.ELogger;

import java.util.List;

public interface RadiusAuthentication {
    /**
     * RadiusPassword accepts an implementation through its generated constructor, so the default
     * delegation to RadiusUtilities can be replaced.
     */
    IamRadiusResponse radiusAuthenticate(
            List<RadiusConnectionSettings> radiusServers,
            IamRadiusAccessRequest requestWithPassword,
            MedusaRadiusClientSession session,
            MedusaRadiusClientFactory radiusClientFactory,
            ELogger log);
}
