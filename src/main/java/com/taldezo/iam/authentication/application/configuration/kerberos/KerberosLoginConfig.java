/*
 * Returns a single REQUIRED entry for the JDK's Kerberos login module, built from the keytab path,
 * principal and debug flag given at construction. The options map is rebuilt on every call, so
 * each call returns a new array, whatever the application name.
 */
package com.taldezo.iam.authentication.application.configuration.kerberos;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * JAAS configuration that logs the service principal in from its keytab with the JDK's Kerberos
 * login module. It is handed straight to a LoginContext, so the JVM-wide JAAS configuration is not
 * consulted, and it answers every application name with the same single entry.
 */
public final class KerberosLoginConfig extends Configuration {

    /**
     * Referenced by class name, so it resolves only on JDKs that include the
     * com.sun.security.auth.module package.
     */
    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private final String keytabPath;
    private final String principal;
    private final boolean debug;

    public KerberosLoginConfig(String keytabPath, String principal, boolean debug) {
        this.keytabPath = keytabPath;
        this.principal = principal;
        this.debug = debug;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // The service only accepts tickets: the keys are taken from the keytab and kept in the
        // subject, and nothing may prompt, since the login runs without a callback handler.
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytabPath);
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", "false");
        // The module reads every option as a string, so the flag is passed as "true" or "false".
        options.put("debug", String.valueOf(debug));
        // With a single REQUIRED module, the login fails exactly when this module fails.
        return new AppConfigurationEntry[] {
                new AppConfigurationEntry(KRB5_LOGIN_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
        };
    }
}
