/*
 * Derives event metadata from an incoming HTTP servlet request.
 */
package com.taldezo.iam.base.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;

import jakarta.servlet.http.HttpServletRequest;

public interface RequestEventMetadataFactory {
    EventMetadata metadata(HttpServletRequest httpServletRequest);
}
