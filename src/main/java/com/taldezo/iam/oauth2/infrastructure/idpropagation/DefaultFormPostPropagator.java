/*
 * Serializes the given form-post parameter map to JSON, URL-encodes it, and adds it as a header on
 * the servlet response passed in at construction.
 */
package com.taldezo.iam.oauth2.infrastructure.idpropagation;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.oauth2.domain.model.FormPostParameters;

import jakarta.servlet.http.HttpServletResponse;

public class DefaultFormPostPropagator implements FormPostPropagator {

    public static final String FORM_POST_HEADER_NAME = "X-Form-POST";
    private final HttpServletResponse response;

    public DefaultFormPostPropagator(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void propagate(FormPostParameters params) {
        String value = JsonCoding.toJson(params.params());
        // addHeader is used rather than setHeader, so calling propagate twice on one response
        // sends two header values instead of replacing the first.
        response.addHeader(FORM_POST_HEADER_NAME, UrlUtils.urlEncodeUrlParameter(value));
    }

}
