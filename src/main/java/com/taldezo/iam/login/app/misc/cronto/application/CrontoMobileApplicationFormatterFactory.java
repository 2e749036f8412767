package com.taldezo.iam.login.app.misc.cronto.application;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

/**
 * Factory for getting the appropriate supporter for the Cronto mobile application (Digipass or CrontoSign).
 */
public final class CrontoMobileApplicationFormatterFactory {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoMobileApplicationFormatterFactory.class);

    private static final String ACTION_ATTRIBUTE = "action";

    private static final String SERVICE_ATTRIBUTE = "service";

    private CrontoMobileApplicationFormatterFactory() {
    }

    /**
     * Determine CrontoSign client type from request and retrieve appropriate supporter instance.
     *
     * @param request whose client type is to be determined
     */
    public static CrontoApplicationResponseFormatter forRequest(HttpServletRequest request) {
        // Only the parameter names are logged, not their values.
        LOG.debug("Request has the following parameter keys: " + Collections.list(request.getParameterNames()));

        // Presence of the parameter alone decides the client type, even if its value is empty.
        // When both action and service are sent, action wins and Digipass is chosen.
        if (requestHasParameter(request, ACTION_ATTRIBUTE)) {
            return forDigipass();
        }
        else if (requestHasParameter(request, SERVICE_ATTRIBUTE)) {
            return forCrontoSign();
        }
        else {  // default is digipass
            // Requests with neither parameter also get the Digipass XML format.
            return forDigipass();
        }
    }

    private static boolean requestHasParameter(HttpServletRequest request, String parameterKey) {
        return request.getParameterMap().containsKey(parameterKey);
    }


    /**
     * A new formatter is created on every call. The formatters keep no per-request state.
     */
    private static CrontoApplicationResponseFormatter forCrontoSign() {
        return new CrontoSignResponseFormatter();
    }

    private static CrontoApplicationResponseFormatter forDigipass() {
        return new DigipassResponseFormatter();
    }
}
