/*
 * Static helper that returns the base path for Adminapp links, using the gateway configuration of
 * the Adminapp singleton.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.core.misc.util.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

public final class AdminappServletUtils {

    private AdminappServletUtils() {
    }

    public static String getBasePath(HttpServletRequest request) {
        //return context path including Adminapp in Gateway if existing
        return ServletUtils.getContextPathWithWAF(request, Adminapp.get().getGatewayConfig());
    }
}
