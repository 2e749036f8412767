/*
 * Adapts a DirectoryConnector to the persister-based user store: the connector is passed to the
 * superclass and is also kept here for building schema and query objects. The factory method picks
 * the subclass that adds insert and delete when the connector also implements
 * ExtendedUserPersister. Otherwise it uses this base class. The advertised capabilities are
 * limited to complex queries.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap;

import com.taldezo.iam.base.api.domain.model.store.capability.Capability;
import com.taldezo.iam.base.api.domain.model.store.query.Query;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.ldap.proxy.DirectoryConnector;
import com.taldezo.iam.core.infrastructure.store.user.ldap.query.LdapQuery;
import com.taldezo.iam.core.infrastructure.store.user.ldap.schema.LdapUserSchema;
import com.taldezo.iam.core.infrastructure.store.user.persister.PersisterBasedUserStore;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;

/**
 * In-premise variant of {@link PersisterBasedUserStore} which connects to a remote AD/LDAP service.
 */
public class LdapUserStore extends PersisterBasedUserStore {

	/**
	 * Set.of yields an immutable set, so this one shared instance can be returned by every
	 * capabilities call.
	 */
	private static final Set<? extends Capability> CAPABILITIES = Set.of(UserStoreCapabilities.COMPLEX_QUERIES);

	/**
	 * Kept with its directory-specific type so that schema, find and the subclass can use the
	 * directory-specific methods.
	 */
	private final DirectoryConnector connector;

	protected LdapUserStore(DirectoryConnector connector) {
		super(connector);
		this.connector = connector;
	}

	/**
	 * The store type is chosen by a runtime check: a connector that is also an
	 * ExtendedUserPersister gets ExtendedLdapUserStore, whose insert and delete cast to that
	 * interface; any other connector gets the base store.
	 */
	public static LdapUserStore of(DirectoryConnector connector) {
		if (connector instanceof ExtendedUserPersister) {
			return new ExtendedLdapUserStore(connector);
		} else {
			return new LdapUserStore(connector);
		}
	}

	@Override
	public Set<? extends Capability> capabilities() {
		return CAPABILITIES;
	}

	@Override
	public UserSchema schema() {
		return new LdapUserSchema(connector);
	}

	@Override
	public Query<PersistentUser> find() {
		// Each call returns a fresh LdapQuery bound to the same connector, so restrictions and
		// projections set on one query do not carry over to another.
		return new LdapQuery<>(connector);
	}

	@SuppressFBWarnings(justification = "generated code")
	protected DirectoryConnector getConnector() {
		return connector;
	}

}
