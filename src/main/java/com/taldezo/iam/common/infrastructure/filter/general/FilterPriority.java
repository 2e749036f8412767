package com.taldezo.iam.common.infrastructure.filter.general;

/**
 * The execution order of request processing filters is determined by their {@link Priority}. Assembling all
 * filter priorities here should help to keep an overview.
 */
public final class FilterPriority {

    /**
     * No other filter should be before this one. Do not reuse this value for any other filter!
     */
    public static final int TOP = 100;

    /**
     * Initialize the {@link ThreadLocalLegacyInjector}.
     */
    public static final int LEGACY_INJECTION = 125;

    /**
     * Initialize the {@link LogContext} prior any logging.
     */
    public static final int LOGGING = 150;

    /**
     * JAX-RS runs request filters in ascending and response filters in descending priority. A low
     * value therefore enters before, and exits after, every filter with a higher value.
     */
    public static final int ENTER_EXIT = 160; // first enter, last exit

    /**
     * On the response path this runs after SESSION_TERMINATION, because response filters run in
     * descending order.
     */
    public static final int SESSION_CLEANUP = 165;

    /**
     * Terminates the current session if it is marked for termination.
     */
    public static final int SESSION_TERMINATION = 170;

    /**
     * Filters here should not modify the request.
     */
    public static final int RESPONSE_DELAY_AND_SINGLE_REQUEST_PER_SESSION = 200;

    public static final int HTTP_SESSION_TIMEOUT = 351;

    /**
     * {@link #APPLICATION} filters for handling events
     */
    public static final int EVENTS = 400;

    /**
     * Block requests to protected REST endpoints when SAML 2.0 is not used.
     */
    public static final int SAML2_BLOCK_REST_REQUESTS = 450;

    /**
     * {@link #APPLICATION} filters for handling header requirements
     */
    public static final int HEADERS_1 = 500;

    /**
     * Consecutive values fix the order within a group. Putting a filter between two of them needs
     * a free value in between.
     */
    public static final int HEADERS_2 = 501;

    public static final int HEADERS_3 = 502;

    public static final int HEADERS_4 = 503;

    /**
     * {@link #APPLICATION} filter for handling configuration
     */
    public static final int CONFIGURATION_1 = 600;

    public static final int CONFIGURATION_2 = 601;

    public static final int CONFIGURATION_3 = 602;
    /**
     * Modifying response headers to satisfy CORS and adding some security headers.
     */
    public static final int HTTP_SECURITY_CORS = 700;

    public static final int HTTP_SECURITY_CSRF = 701;

    /**
     * {@link #APPLICATION} filters for repository operations, user management, throttling, associates management
     */
    public static final int APPLICATION = 800;

    //filter for reading post-parameters containing encoded JWT for web login
    public static final int APPLICATION_2 = 801;
    //other #APPLICATION filters
    public static final int APPLICATION_3 = 802;
    //TenantStateFilter
    public static final int APPLICATION_4 = 803;
    //AuthorizationAssignmentFilter
    public static final int APPLICATION_5 = 804;

    public static final int PRE_AUTHENTICATION = 900;

    // AirlockFilter.CommonAuthTypeResourceFilter
    public static final int AUTHENTICATION_COMMON = 1000;

    // AuthorizationPolicyFilter
    public static final int AUTHENTICATION_API_POLICY = 1001;

    public static final int AUTHENTICATION_SELF_SERVICE = 1002;

    public static final int AUTHENTICATION_TA = 1003;

    /**
     * May be used for invalidating push-token requests when multi-client login is blocked.
     */
    public static final int PRE_AUTHORIZATION = 1900;

    /**
     * Authorization for the current client, i.e. authorization scopes
     */
    public static final int AUTHORIZATION = 2000;

    // -- user related
    public static final int USER_VALIDITY = 2001; // UserFilter

    // -- authorization (Actor metadata for resource)
    public static final int USER_1 = 5000;
    public static final int USER_2 = 5001;
    public static final int USER_3 = 5002;

    /**
     * Highest value, so this runs last on requests and first on responses.
     */
    public static final int BOTTOM = 9000;

    /**
     * Constants holder. The constructor throws, so even reflective instantiation fails.
     */
    private FilterPriority() {
        throw new AssertionError();
    }

}
