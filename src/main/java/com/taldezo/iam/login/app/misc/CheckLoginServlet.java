/*
 * Redirects each request to the SPA's application access route; the configuration context is not
 * used and the target path is fixed, so the request data decides nothing here.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.login.app.infrastructure.web.LoginappSpaServletUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Redirects to the application access page of the SPA.
 */
public class CheckLoginServlet extends ExceptionWrapperServlet {

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response,
			ConfigurationContext context) {
		LoginappSpaServletUtils.redirectToSpa(request, response, "/auth/application/access");
	}
}
