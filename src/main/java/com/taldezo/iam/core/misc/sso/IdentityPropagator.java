package com.taldezo.iam.core.misc.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

// @formatter:off
/**
 * Interface to be implemented for additions to the AirLock Core Gateway
 * which use the handler concept to receive a successful authentication ticket
 * and evaluate its content. 
 * <p>
 * After the information is resolved, it can be used by the plugin for all kinds
 * of processing. This interface is the basis for several processing plugins and 
 * represents  a generic approach for evaluation of a ticket's content and 
 * consequent use of it (for instance single sign-on or collecting attributes which 
 * are in some way provided for use by the Gateway afterwards).
 * <p>
 * AirLock Core Gateway implements this interface for several ways of authentication single 
 * sign on to different systems behind the gateway.
 * 
 */
//@formatter:on
public interface IdentityPropagator {
	/**
	 * Constant that would be used for the key form the ticket in case
	 * the trusted header information contains the AirLock Core Gateway Session Id.
	 */
	String IDENTITY_PROPAGATOR_KEY_GSID = "GSID"; //$NON-NLS-1$
	/**
	 * Constant that would be used for the key from the ticket in case the trusted
	 * header information contains the used language string (e.g. "de").
	 */
	String IDENTITY_PROPAGATOR_KEY_LANG = "LANG"; //$NON-NLS-1$
	/**
	 * Constant key with which the name of the authentication plug-in ID, which did
	 * authenticate the user, is returned.
	 */
	String IDENTITY_PROPAGATOR_AUTH_PLUGIN = "AUTH_PLUGIN"; //$NON-NLS-1$
	/**
	 * Constant key with which the timestamp of the authentication is returned, the
	 * format is seconds since epoch (as used by JavaScript).
	 */
	String IDENTITY_PROPAGATOR_AUTH_TIMESTAMP = "AUTH_TIMESTAMP"; //$NON-NLS-1$
	/**
	 * Constant key with which the flag, that indicates that the password change was
	 * successful, is returned.
	 */
	String IDENTITY_PROPAGATOR_SHOW_PWD_CHANGE_CONFIRMATION = "PWD_CHANGED"; //$NON-NLS-1$
	/**
	 * Constant key with which the id of the IAM own authentication token is
	 * returned, used for logout and re-authentication.
	 */
	String IDENTITY_PROPAGATOR_AUTH_TOKEN_ID = "AUTH_TOKEN_ID"; //$NON-NLS-1$
	/**
	 * Prefix of a key that indicates that the value of the key is a static value
	 * and not specified in the authenticated data. After the prefix a value may be
	 * specified that would be interpreted as&nbsp;static value.
	 */
	String IDENTITY_PROPAGATOR_STATIC_PREFIX = "STATIC:"; //$NON-NLS-1$
	/**
	 * The ticket key used for mapping rules to set the username.
	 */
	String IDENTITY_PROPAGATOR_USERNAME_KEY = "@username"; //$NON-NLS-1$
	/**
	 * The ticket key used for mapping rules to set the password.
	 */
	String IDENTITY_PROPAGATOR_PASSWORD_KEY = "@password"; //$NON-NLS-1$
	/**
	 * The ticket key used for mapping rules to set the roles. The roles will be
	 * sent as one key with several values.
	 */
	String IDENTITY_PROPAGATOR_ROLES_KEY = "@roles"; //$NON-NLS-1$
	/**
	 * The ticket key that is set during authentication and contains the authentee's user name.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_USERNAME = "USERNAME"; //$NON-NLS-1$
	/**
	 * The ticket key that is set during authentication and contains the password of
	 * a generic user.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_PASSWORD = "PASSWORD"; //$NON-NLS-1$
	/**
	 * The ticket key that is set during authentication and contains the assigned
	 * roles. There are several values within this parameter.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_ROLES = "ROLES"; //$NON-NLS-1$
	/**
	 * The ticket key used by the certificate authentication to give the client's
	 * certificate to a backend or identity propagation plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_CLIENTCERT_SUBJECT_DN = "CLIENT_CERT_SUBJECT_DN"; //$NON-NLS-1$
	/**
	 * The ticket key used by an authentication plugin to give the cleared username
	 * (for example: clearing the guest username) to a backend.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_PROVIDED_USERNAME = "PROVIDED_USERNAME"; //$NON-NLS-1$
	/**
	 * The ticket key used to collect and persist an audit token within the context
	 * of an authentication flow. The persisted audit token will afterwards be used
	 * to log only those requests with this audit token.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_AUDIT_TOKEN = "AUDIT_TOKEN"; //$NON-NLS-1$
	/**
	 * The ticket key, which reflects the location from which a guest force link was
	 * sent. This may either be a real location/physical address inside the company
	 * or something virtual.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_FORWARD_LOCATION = "FORWARD_LOCATION"; //$NON-NLS-1$
	/**
	 * The ticket key that is set during guest authentication and contains the
	 * representer's ID.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_REPRESENTER_ID = "REPRESENTER_ID"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support client based IP
	 * restriction to store their findings for further evaluation in a following
	 * plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_CLIENT_IP = "CLIENT_IP"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support geolocation to store the
	 * continent's code for further evaluation in a following plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_GEOLOCATION_CONTINENT_CODE = "GEOLOCATION_CONTINENT_CODE"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support geolocation to store the
	 * country's code for further evaluation in a following plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_GEOLOCATION_COUNTRY_CODE = "GEOLOCATION_COUNTRY_CODE"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support geolocation to store the
	 * subdivision's code (e.g. state) for further evaluation in a following plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_GEOLOCATION_SUBDIVISION_CODE = "GEOLOCATION_SUBDIVISION_CODE"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support geolocation to store the
	 * city for further evaluation in a following plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_GEOLOCATION_CITY = "GEOLOCATION_CITY"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support geolocation to store the
	 * zip code for further evaluation in a following plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_GEOLOCATION_ZIP = "GEOLOCATION_ZIP"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support geolocation to store the
	 * timezone for further evaluation in a following plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_GEOLOCATION_TIMEZONE = "GEOLOCATION_TIMEZONE"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support geolocation to store the
	 * latitude for further evaluation in a following plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_GEOLOCATION_LATITUDE = "GEOLOCATION_LATITUDE"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins which support geolocation to store the
	 * longitude for further evaluation in a following plugin.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_GEOLOCATION_LONGITUDE = "GEOLOCATION_LONGITUDE"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins that support OpenID Connect to contain
	 * the ID token.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_OPENID_CONNECT_ID_TOKEN = "OPENID_CONNECT_ID_TOKEN"; //$NON-NLS-1$
	/**
	 * The ticket key that is set by plugins that support OAuth 2.0 to contain the
	 * access token.
	 */
	String IDENTITY_PROPAGATOR_PARAMS_OAUTH2_ACCESS_TOKEN = "OAUTH2_ACCESS_TOKEN"; //$NON-NLS-1$

	/**
	 * Processes the successful authentication and applies the actual identity
	 * propagation.
	 * <p>
	 * The <code>HttpServletRequest</code> is used for reading the
	 * information.
	 * <p>
	 * The list of <code>KeyMultiValue</code> objects holds the ticket's keys and
	 * their values.
	 * <p>
	 * The <code>Map</code> may be used for implementations that need a cache along
	 * the call as could be necessary for some credentials handover. The map may be
	 * a read only map (might return null).
	 *
	 * @param authentee
	 *            The <code>Authentee</code> which contains all collected
	 *            information.
	 * @param request
	 *            the request that the authentee was inferred from
	 * @param httpResponse
	 *            The http response-object.
	 * @param keys
	 *            The list of <code>KeyMultiValue</code>
	 * @param cache
	 *            The map-instance for caching or null if no cache should be
	 *            considered.
	 * @return true if the page should be finished after this step.
	 * @throws IdentityPropagatorException
	 *             if there is any problem
	 */
	boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse httpResponse, List<KeyMultiValue> keys,
					Map<String, Object> cache) throws IdentityPropagatorException;
}
