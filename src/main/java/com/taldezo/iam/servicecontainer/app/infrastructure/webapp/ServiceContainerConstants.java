/*
 * Holds string constants for the web app: request parameter names, other key names, the main
 * servlet name, the UTF-8 encoding name and a resource file name; the private constructor stops
 * instantiation.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp;

public final class ServiceContainerConstants {

    public static final String SSO_PARAMETER = "sso";
    public static final String LANG_PARAMETER = "lang";
    public static final String LOGGED_IN = "loggedIn";
    public static final String LANGUAGE = "language";
    public static final String MAIN_SERVLET = "serviceContainer";
    public static final String SERVICE = "SERVICE";
    public static final String SERVER = "SERVER";
    public static final String ENCODING = "UTF-8";
    public static final String RESOURCE_FILE = "strings";

    private ServiceContainerConstants() {
    }
}
