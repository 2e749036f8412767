/*
 * Fills the platform server list used by the federation library in one of two ways. In
 * load-balanced mode it takes the IdP config's server list, lowercased and tagged with two-digit
 * slot numbers. In single-server mode it uses one local URL built from system properties, in slot
 * 01. Either way, it also stores an empty site list.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.sun.identity.shared.configuration.SystemPropertiesManager;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class FlowPlatformConfiguration extends InitializableConfiguration {

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowPlatformConfiguration.class);

    /**
     * Creates a configuration with component name {@code PLATFORM}.
     */
    public FlowPlatformConfiguration() {
        super("PLATFORM");
    }

    @Override
    protected void initializeConfiguration() {
        LOG.debug("Initializing PLATFORM Configuration...");

        Set<String> serverSet = new HashSet<>();

        // If the IdP config is absent or its server list is empty, serverSet stays empty, and the
        // code falls through to single-server mode.
        Optional<Saml2FlowIdpConfig> idpConfig = SamlConfig.getFlowIdpConfig(ConfigurationContext.defaultContext());
        if (idpConfig.isPresent()) {
            List<String> serverList = idpConfig.get().getServerList();
            if (!serverList.isEmpty()) {
                // Add all given servers to a set with an identifying mapping string.
                // Format must be "<SERVER URL>|<slot 01...99>", server must be full lowercase URL.
                int index = 1;
                for (String server : serverList) {
                    // Slots count up from 1 in list order and are left-padded to two digits, so
                    // the entries "SRV-A" and "SRV-B" become "srv-a|01" and "srv-b|02". Every
                    // entry gets a distinct slot, so the set size equals the list size.
                    serverSet.add(server.toLowerCase(LocaleUtil.getForSystemStrings()) + "|" + StringUtils.leftPad(Integer.toString(index++), 2, '0'));
                }
                // A list with exactly one server is rejected. The error is logged, and the set is
                // cleared so that the single-server branch builds the entry from system properties
                // instead.
                if (serverSet.size() == 1) {
                    LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Invalid serverlist: Must either be empty for single server mode " +
                            "or contain at least two servers for load balanced mode. Using single server mode.");
                    serverSet = new HashSet<>();
                }
            }
        }

        if (serverSet.isEmpty()) {
            // we must inject a single server entry
            LOG.debug("Enabling single server mode");
            // Validate.notEmpty throws for a null or empty protocol, host or port. The deployment
            // path is trimmed, and null becomes empty, so it is optional.
            String proto = SystemPropertiesManager.get("com.iplanet.am.server.protocol");
            String host = SystemPropertiesManager.get("com.iplanet.am.server.host");
            String port = SystemPropertiesManager.get("com.iplanet.am.server.port");
            String contextPath = StringUtils.trimToEmpty(SystemPropertiesManager.get("com.iplanet.am.services.deploymentDescriptor"));

            Validate.notEmpty(proto, "Invalid protocol in SAML2 IdP Configuration");
            Validate.notEmpty(host, "Invalid host in SAML2 IdP Configuration");
            Validate.notEmpty(port, "Invalid port in SAML2 IdP Configuration");

            // The URL has the form protocol "://" host ":" port, followed by the context path. It
            // is lowercased with the same locale as the load-balanced entries and always takes
            // slot 01.
            String localURL = proto + "://" + host + ":" + port + contextPath;
            serverSet.add(localURL.toLowerCase(LocaleUtil.getForSystemStrings()) + "|01");
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Enabling load balancing IDP server mode with " + serverSet.size() + " servers: " + serverSet);
            }
        }

        // Both values are sets, so getConfiguration with a null configName returns them as
        // top-level attributes.
        getConfigMap().put("iplanet-am-platform-server-list", serverSet);
        getConfigMap().put("iplanet-am-platform-site-list", new HashSet<>());
    }

}
