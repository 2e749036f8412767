/*
 * Runs the LDAP user persister against an in-memory UnboundID directory, which the test seeds with
 * one user entry and serves on a loopback port. The persister, its pool, search context and filter
 * come from YAML that PluginConfigs loads, with the listener's actual port filled in. The test
 * reads a user, writes changed lock, failed-login and mail values back, and inserts a second user
 * through the DN template. Finally it queries the persister through a UserStore view.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.persister.UserPersisterUserStoreFactory;
import com.taldezo.iam.core.misc.impl.persistency.SimplePersistentUserWithPassword;
import com.taldezo.iam.plugin.framework.PluginConfigs;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LDAP user persister as an administrator configures it, against UnboundID's in-memory directory. */
class LdapUserPersisterTest {

	@TempDir
	Path dir;

	private InMemoryDirectoryServer server;

	@AfterEach
	void stop() {
		// Passing true also closes connections the pool still holds open.
		server.shutDown(true);
	}

	@Test
	void readsUpdatesAndInsertsUsers() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "admin-secret");
		// Port 0 lets the system pick a free port, which getListenPort later reports for the
		// config.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// A null schema turns off schema checking, so entries may carry attributes such as
		// medusaLocked that no standard schema defines.
		config.setSchema(null);
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
		server.add("dn: uid=bob,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob",
				"sn: Builder", "mail: bob@example.com", "medusaLocked: 0", "medusaFailedLogins: 2");
		// Entries are added before the listener starts, so they are present for the persister's
		// first search.
		server.startListening();

		LdapUserPersister persister = PluginConfigs.load(dir, """
				  - id: users
				    displayName: Users
				    type: com.taldezo.iam.core.misc.impl.persistency.ldap.LdapUserPersister
				    properties:
				      connectionPool:
				        ref: pool
				      searchContexts:
				        - pluginList:
				            - ref: context
				      searchFilter:
				        ref: filter
				      useridAttribute: uid
				      insertDnTemplate: uid=${userId},ou=users,dc=example,dc=com
				      lockedAttribute: medusaLocked
				      failedLoginAttribute: medusaFailedLogins
				      contextDataAttributes:
				        - valueList: [sn, mail]
				  - id: pool
				    displayName: Pool
				    type: com.taldezo.iam.core.misc.util.ldap.LdapConnectionPool
				    properties:
				      serversWithPorts:
				        - valueList: ["127.0.0.1:%d"]
				      bindDn: cn=admin
				      password: admin-secret
				  - id: context
				    displayName: Context
				    type: com.taldezo.iam.core.misc.util.ldap.LdapSearchContext
				    properties:
				      searchTree: ou=users,dc=example,dc=com
				  - id: filter
				    displayName: Filter
				    type: com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter
				    properties:
				      filterExpression: (&(objectClass=inetOrgPerson)(uid=${userId}))
				""".formatted(server.getListenPort()), "users");

		PersistentUser bob = persister.getPersistentUserByName("bob");
		assertEquals("bob@example.com", bob.getContextDataValue("mail"));
		assertEquals(2, bob.getFailedLogins());
		assertFalse(bob.isLocked());
		// The failed-login count goes from 2 to 3 and the user becomes locked. After
		// makeUserPersistent these changes are checked both on the raw directory entry and on a
		// fresh read.
		bob.increaseFailedLogins();
		bob.setLocked();
		bob.putContextDataValue("mail", "robert@example.com");
		persister.makeUserPersistent(bob);
		assertEquals("robert@example.com", server.getEntry("uid=bob,ou=users,dc=example,dc=com").getAttributeValue("mail"));
		PersistentUser again = persister.getPersistentUserByName("bob");
		assertTrue(again.isLocked());
		assertEquals(3, again.getFailedLogins());

		SimplePersistentUserWithPassword carol = new SimplePersistentUserWithPassword("carol", null, null);
		carol.putContextDataValue("sn", "Carol");
		carol.putContextDataValue("cn", "Carol");
		// The insert DN template places the new entry under ou=users with its user id as uid,
		// where the search filter finds it again.
		persister.insertUser(carol);
		assertEquals("Carol", persister.getPersistentUserByName("carol").getContextDataValue("sn"));
		assertThrows(NotFoundException.class, () -> persister.getPersistentUserByName("nobody"));

		// An identity containing o matches both stored users. The sn condition keeps only the one
		// whose sn is Carol, since the other's sn is Builder.
		UserStore store = UserPersisterUserStoreFactory.userStoreFrom(persister);
		UserSchema schema = store.schema();
		assertEquals(List.of("carol"), store.find().whereAllOf(schema.identity().contains("o"))
				.and(schema.customFields().string("sn").equal("Carol")).select(schema.identity().selector()).list());
	}
}
