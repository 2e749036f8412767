/*
 * Re-declares FilterParameter.getFilters to attach an OpenAPI description and bind it to the
 * filter query parameter; the inherited value is returned unchanged.
 */
package com.taldezo.iam.base.infrastructure.validation;

import ch.ergon.restal.jsonapi.parameter.FilterParameter;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.QueryParam;

import java.util.List;

public class DocumentedFilterParameter extends FilterParameter {

    @Override
    @Schema(description = "Applies filtering operations on the resource data set.")
    @QueryParam("filter")
    public List<String> getFilters() {
        return super.getFilters();
    }

}
