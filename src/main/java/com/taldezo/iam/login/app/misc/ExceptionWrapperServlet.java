/*
 * Base servlet that routes both GET and POST through one path: it checks that configuration is
 * loaded, logs the request start, optionally dumps the incoming parameters, headers and cookies,
 * and then calls the subclass's handleRequest with the configuration context from the injector
 * factory. Any Throwable raised by the dump or the handler is logged as a warning and turned into
 * a redirect to the SPA error route. The elapsed time is logged at debug level afterwards. init
 * must have run before any request, since the configuration context is read through the factory it
 * creates.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.infrastructure.filter.LoginappServletInjectorFactory;
import com.taldezo.iam.login.app.infrastructure.web.LoginappSpaServletUtils;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.system.version.CurrentVersion;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;

public abstract class ExceptionWrapperServlet extends HttpServlet {

    private static final long serialVersionUID = -374150158104828137L;

    private static final ELogger LOG = ELoggerFactory.getLogger(ExceptionWrapperServlet.class);

    // Name of the dummy logger used for debug logging of incoming HTTP data.
    private static final String DEBUG_DUMMY_NAME = "comx.airlock.iam.login.app.misc.httpdebug";

    /**
     * Separate logger so the full request dump can be switched on independently of the class's
     * regular debug output.
     */
    private static final ELogger DEBUGLOG = ELoggerFactory.getLogger(DEBUG_DUMMY_NAME);

    private static final String DEBUG_START_DELIMITER = "-------- START DEBUG INCOMING HTTP DATA --------";

    private static final String DEBUG_END_DELIMITER = "-------- END DEBUG INCOMING HTTP DATA --------";

    /**
     * Set once in init and read for every request through configurationContext; it stays null
     * until the container calls init.
     */
    private LoginappServletInjectorFactory injectorFactory;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        doGetOrPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        doGetOrPost(request, response);
    }

    /**
     * The configuration check and logRequestStart run outside the try, so an exception from either
     * skips the error redirect and the end-of-request log and propagates to the container.
     */
    private void doGetOrPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        long startTimeStamp = System.currentTimeMillis();
        Configuration.getInstance().checkConfigurationLoaded();
        logRequestStart(request);
        try {
            handleRequestInternal(request, response);
        } finally {
            // Reported duration is the difference of the two wall-clock readings, e.g. start 1000
            // and end 1250 gives "took 250 ms".
            long endTimeStamp = System.currentTimeMillis();
            if (LOG.isDebugEnabled()) {
                LOG.debug("End of handling " + request.getMethod() + " request \"" + request.getRequestURL()
                        + "\" (took " + (endTimeStamp - startTimeStamp) + " ms including backend calls)");
            }
        }
    }

    /**
     * Creates the injector factory for this servlet's context.
     */
    @Override
    public void init() throws ServletException {
        injectorFactory = new LoginappServletInjectorFactory(getServletContext());
    }

    /**
     * Logs the start of a request. Creates the HTTP session if there is none yet.
     * Subclasses may override this method.
     * @param request the HttpServletRequest of the servlet
     */
    protected void logRequestStart(HttpServletRequest request) {

        // getSession() creates a session when none exists, so every request passing through this
        // default implementation ends up with one; subclasses that must not create a session
        // override this method.
        HttpSession httpSession = request.getSession();
        // True only when the session was created by this request or has not yet been joined by the
        // client, so the info line appears once per new session.
        if (httpSession.isNew()) {
            LOG.info(com.taldezo.iam.elog.api.LogTypes.SERVER_INFO_SYS, "Created new HTTP session for request: JSESSIONID is "
                + LogUtil.quote(httpSession.getId()) + " - User-Agent is "
                + LogUtil.logSafeQuote(request.getHeader("User-Agent")) + " - "
                + "Airlock IAM version is " + LogUtil.quote(CurrentVersion.getDisplayString()));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Start of handling " + request.getMethod() + " request \"" + request.getRequestURL() + "\"");
        }
    }

    /**
     * Handles the request; any exception is logged and leads to a redirect to the error page.
     */
    private void handleRequestInternal(HttpServletRequest request, HttpServletResponse response) {
        try {

            debuglogIncomingData(request);

            handleRequest(request, response, configurationContext());
        } catch (Throwable e) {
            LOG.warn(LogTypes.SERVLET_EXCEPTION_HANDLER, "Exception during servlet request", e);
            LoginappSpaServletUtils.redirectToSpa(request, response, "/error");
        }
    }

    private ConfigurationContext configurationContext() {
        return injectorFactory.getConfigurationContext();
    }

    /**
     * Subclasses may throw any exception; handleRequestInternal logs it and redirects to the error
     * route.
     */
    protected abstract void handleRequest(HttpServletRequest request, HttpServletResponse response, ConfigurationContext context) throws Exception;

    private void debuglogIncomingData(HttpServletRequest request) {
        // Returns before building any strings, so the dump costs nothing while the debug logger is
        // disabled.
        if (!DEBUGLOG.isDebugEnabled()) {
            return;
        }
        DEBUGLOG.debug(DEBUG_START_DELIMITER);
        DEBUGLOG.debug("URL= " + request.getMethod() + " " + request.getRequestURL());
        Enumeration<String> params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String paramName = params.nextElement();
            // Multi-valued parameters are joined with commas, e.g. a=1&a=2 logs
            // "Parameter[a]=1,2".
            DEBUGLOG.debug("Parameter[" + paramName + "]="
                    + StringUtils.join(request.getParameterValues(paramName), ","));
        }

        Enumeration<String> enm = request.getHeaderNames();
        while (enm.hasMoreElements()) {
            String headername = enm.nextElement();
            // getHeader returns only the first value of a header that is sent more than once.
            DEBUGLOG.debug("Header[" + headername + "]=" + request.getHeader(headername));
        }

        Cookie[] cookies = request.getCookies();
        // getCookies returns null rather than an empty array when the request carries no cookies.
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie curCookie = cookies[i];
                DEBUGLOG.debug("Cookie[" + i + "]: name=" + curCookie.getName() + ", value=" + curCookie.getValue()
                        + ", domain=" + curCookie.getDomain() + ", path=" + curCookie.getPath() + ", maxage="
                        + curCookie.getMaxAge() + ", secure=" + curCookie.getSecure());
            }
        }
        DEBUGLOG.debug(DEBUG_END_DELIMITER);
    }

}
