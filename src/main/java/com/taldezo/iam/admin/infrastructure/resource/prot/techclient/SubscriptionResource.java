/*
 * Lists the plan usages of one subscription. The subscription is looked up by the path id, and an
 * unknown id returns 404. Otherwise the subscription's own plan-usage collection is mapped to
 * PlanUsageData entries and returned as a JSON:API collection document.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.PlanUsageDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlanUsageData;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.techclient.admin.application.service.SubscriptionService;
import com.taldezo.iam.techclient.admin.domain.model.Subscription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Combined with the method-level "plan-usages" path, the endpoint is
 * /subscriptions/{subscriptionId}/plan-usages.
 */
@Path("/subscriptions/{subscriptionId}")
public class SubscriptionResource {

	private final RestMapper restMapper;
	/**
	 * Resolved with get() inside the request method rather than in the constructor.
	 */
	private final Provider<SubscriptionService> service;

	@Inject
	public SubscriptionResource(RestMapper restMapper, Provider<SubscriptionService> service) {
		this.restMapper = restMapper;
		this.service = service;
	}

	//@formatter:off
	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = "The response contains all Plan-usages.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = PlanUsageDataCollectionDocument.class)
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = PlanUsageDataCollectionDocument.class)
							)
					}
			),
			@ApiResponse(
					responseCode = "404",
					description = "The subscription does not exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	@GET
	@Operation(
			summary = "List plan usages",
			description = "Retrieves all Plan-usages for the specified subscription." +
					"\n<div class=\"iam-resource-return\">The collection of Plan-usages.</div>",
			tags = {"Technical Clients"}
	)
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	@Path("plan-usages")
	//@formatter:on
	public Response retrievePlanUsages(
			@Parameter(
					description = "The identification of the subscription."
			)
			@PathParam("subscriptionId") String subscriptionId) {

		// The raw path string is wrapped into a typed subscription identity before the lookup.
		Optional<Subscription> subscription = service.get().findSubscription(Subscription.subscriptionId(subscriptionId));

		if (subscription.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}

		// Plan usages are taken from the loaded subscription rather than queried separately. A
		// subscription with no plan usages still reaches this point, so it answers 200 rather than
		// 404.
		CollectionDocument<PlanUsageData> document = restMapper
				.forEntities(subscription.get().getPlanUsages(), PlanUsageData.class)
				.toCollection();

		return Response.ok(document).build();
	}

}
