/*
 * Re-declares SortParameter.getCriteria to attach an OpenAPI description pointing to the JSON:API
 * sorting rules and bind it to the sort query parameter; the inherited value is returned
 * unchanged.
 */
package com.taldezo.iam.base.infrastructure.validation;

import ch.ergon.restal.jsonapi.parameter.SortParameter;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.QueryParam;

public class DocumentedSortParameter extends SortParameter {

    @Override
    @Schema(description = "Sorts the returned data according to the <a href=\"https://jsonapi.org/format/#fetching-sorting\">JSON:API "
            + "Sorting Specification.</a>\n")
    @QueryParam("sort")
    public String getCriteria() {
        return super.getCriteria();
    }

}
