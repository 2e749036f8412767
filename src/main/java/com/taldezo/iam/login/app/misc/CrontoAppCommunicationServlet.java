package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.app.misc.util.ServletConfigUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

/**
 * Servlet base for communication with the CRONTO app.
 */
public abstract class CrontoAppCommunicationServlet extends ExceptionWrapperServlet {

	private static final ELogger LOG = ELoggerFactory.getLogger(CrontoAppCommunicationServlet.class);

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response, ConfigurationContext context) {
		// Any exception from the handler lookup or the subclass, including IOException while
		// writing, is logged and becomes status 500; once the response is committed, the status
		// change has no effect.
		try {
			handleCrontoRequest(request, response, context, crontoHandler(context));
		} catch (Exception e) {
			LOG.warn(LogTypes.SERVLET_EXCEPTION_HANDLER, "Exception during Cronto app request", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the translated error message for the display language of the request.
	 */
	protected static String getTranslatedErrorMessage(HttpServletRequest request, ConfigurationContext context,
			String resourceKey) {
		return Config.getLanguageDependentResource("strings",
				ServletConfigUtils.determineDisplayLanguage(request, context).getLanguage(), resourceKey);
	}

	/**
	 * Extracts the instance of {@link CrontoHandler} from the configuration context.
	 */
	private static Optional<CrontoHandler> crontoHandler(ConfigurationContext context) {
		// Empty when no Cronto app communication is configured; each subclass must answer that
		// case itself.
		return Loginapp.get(context).getCrontoAppCommunication();
	}

	/**
	 * Should be implemented by subclasses to handle the specific communication request with the Cronto mobile app.
	 */
	protected abstract void handleCrontoRequest(HttpServletRequest request,
			HttpServletResponse response,
			ConfigurationContext context,
			Optional<CrontoHandler> crontoHandler) throws IOException;

}
