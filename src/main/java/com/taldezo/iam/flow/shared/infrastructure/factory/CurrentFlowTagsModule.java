/*
 * Guice private module that exposes the tags of the current flow as CurrentFlowTags. These come
 * from the flow session while a flow is running, and from the user session otherwise.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.api.domain.model.tag.CurrentFlowTags;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Set;
import java.util.stream.Collectors;

public final class CurrentFlowTagsModule extends PrivateModule {

	@Provides
	@Exposed
	CurrentFlowTags provideCurrentFlowTags(final MultiFlowCapableUserSession userSession) {
		// Inside a flow, all tag names of the flow session are returned, together with an updater.
		// The updater records one used initial tag at a time, as a singleton set, on that same
		// flow session.
		if (userSession.getCurrentFlowSession().isPresent()) {
			InternalFlowSession flowSession = userSession.getCurrentFlowSession().get();
			return CurrentFlowTags.currentFlowTags(
					flowSession.getFlowSessionTags().getAllTagNames(),
					tag -> flowSession.getFlowSessionTags().updateUsedInitialTags(Set.of(tag)));
		}

		// Outside of any flow, the tags come from the user session
		return CurrentFlowTags.currentFlowTagsWithoutUpdater(
				userSession.getTags()
						.stream()
						.map(Tag::name)
						.collect(Collectors.toSet())
		);
	}

	protected void configure() {
	}
}
