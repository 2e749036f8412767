/*
 * Per-application check of whether external links are allowed. ExternalUriInfoFactory consults it
 * with the candidate external URI info and the request's internal UriInfo.
 */
package com.taldezo.iam.common.infrastructure.factory.uriinfo;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;

import jakarta.ws.rs.core.UriInfo;

/**
 * Tells whether links of the current request may be written against the external base URI. When
 * it answers false, links use the internal URI of the request.
 */
@FunctionalInterface
public interface ExternalLinkCreation {

    boolean canCreateLinks(ExternalUriInfo externalUriInfo, UriInfo uriInfo);
}
