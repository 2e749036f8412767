/*
 * Registers three Orika mappings for a tech client: its attributes into PlainTechClientData, its
 * JSON:API relationships into ResourceObjectMetaData, and its lock info into
 * PlainTechClientLockData. The first mapping relies on the third when it converts the lock. All
 * three share the factory passed to the constructor.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import ch.ergon.restal.jsonapi.document.data.Relationship;
import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;

import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlainTechClientData;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlainTechClientLockData;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.ResourceObjectMetaData;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClient;

import java.util.List;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;

public class PlainTechClientMapper {

	public PlainTechClientMapper(MapperFactory factory) {
		configure(factory);
	}

	private void configure(MapperFactory factory) {
		// lockInfo, description and label are excluded from mapping by name because the client
		// returns them wrapped. The custom mapper below unwraps them instead.
		factory
			.classMap(PlainTechClient.class, PlainTechClientData.class)
			.exclude("lockInfo")
			.exclude("description")
			.exclude("label")
			.byDefault()
			.customize(new PlainTechClientOptionalsMapper())
			.register();

		// Without byDefault, this map copies no properties; the metadata only gets the
		// relationships that the custom mapper adds.
		factory
			.classMap(PlainTechClient.class, ResourceObjectMetaData.class)
			.customize(new PlainTechClientCustomMapper())
			.register();

		factory
			.classMap(LockInfo.class, PlainTechClientLockData.class)
			.field("lockReason", "reason")
			.byDefault()
			.register();
	}

	/**
	 * Unwraps the optional lock, description and label: an absent one stays unset.
	 */
	private static final class PlainTechClientOptionalsMapper extends CustomMapper<PlainTechClient, PlainTechClientData> {
		@Override
		public void mapAtoB(PlainTechClient techClient, PlainTechClientData data, MappingContext context) {
			// The lock goes through the facade, which applies the LockInfo map registered in
			// configure, so lockReason ends up as reason.
			data.setLock(techClient.getLockInfo().map(lock -> mapperFacade.map(lock, PlainTechClientLockData.class)).orElse(null));
			data.setDescription(techClient.getDescription().orElse(null));
			data.setLabel(techClient.getLabel().orElse(null));
		}
	}

	private static final class PlainTechClientCustomMapper extends CustomMapper<PlainTechClient, ResourceObjectMetaData> {
		@Override
		public void mapAtoB(PlainTechClient techClient, ResourceObjectMetaData metaData, MappingContext context) {
			// Both relationships are always added, even when empty, so every result carries a
			// subscription entry and an api-keys entry.
			metaData.withRelationship("subscription", getSubscriptionRelationship(techClient));
			metaData.withRelationship("api-keys", getAPIKeyRelationships(techClient));
		}

		private static Relationship getSubscriptionRelationship(PlainTechClient client) {
			Relationship.ToOneRelationship relationshipItem = new Relationship.ToOneRelationship();
			// A client without a subscription still gets the relationship, only with its data left
			// unset.
			if (client.getSubscriptionId().isPresent()) {
				relationshipItem.setData(toResourceIdentifier(client.getSubscriptionId().get().asString(), "subscription"));
			}
			return relationshipItem;
		}

		private static Relationship getAPIKeyRelationships(PlainTechClient client) {
			Relationship.ToManyRelationship relationshipItem = new Relationship.ToManyRelationship();
			// Each API key id becomes an identifier of type api-key, in the order the client
			// returns them. A client with no keys gets an empty list.
			List<ResourceIdentifier> apiKeyRelationships =
					client.getApiKeyIds().stream().map(k -> toResourceIdentifier(k.asString(), "api-key")).collect(Collectors.toList());
			relationshipItem.setData(apiKeyRelationships);
			return relationshipItem;
		}

		private static ResourceIdentifier toResourceIdentifier(String id, String type) {
			ResourceIdentifier identifier = new ResourceIdentifier();
			identifier.setType(type);
			identifier.setId(id);
			return identifier;
		}
	}

}
