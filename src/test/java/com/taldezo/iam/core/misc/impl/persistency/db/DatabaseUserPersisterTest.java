/*
 * Drives a DatabaseUserPersister through insert, read, update, soft delete and undelete on an H2
 * database that PluginConfigs.h2Database adds to the configuration under the id database. The
 * persister maps the user fields to named columns of medusa_user and one context-data item,
 * givenname, to a column of its own. Each step reads back what earlier steps wrote, so the order
 * matters: the update needs the inserted row, and the undelete needs the delete.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.impl.persistency.SimplePersistentUserWithPassword;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.util.password.hash.IdentityPasswordHash;
import com.taldezo.iam.plugin.framework.PluginConfigs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The database user persister as an administrator configures it, on the H2 schema of the program. */
class DatabaseUserPersisterTest {

	@TempDir
	Path dir;

	@Test
	void insertsReadsUpdatesAndDeletesAUser() throws Exception {
		// grantRoles adds customer to every user that is read, on top of the roles stored in the
		// roles column.
		DatabaseUserPersister persister = PluginConfigs.load(dir, PluginConfigs.h2Database(dir) + """
				  - id: users
				    displayName: Users
				    type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseUserPersister
				    properties:
				      sqlDataSource:
				        ref: database
				      userTableName: medusa_user
				      colUserName: username
				      colPassword: pwd_hash
				      colUserLocked: locked
				      colFailedLogins: failed_logins
				      colRoleString: roles
				      colDeleted: deleted
				      grantRoles: customer
				      contextDataColumns:
				        - pluginList:
				            - ref: givenname
				  - id: givenname
				    displayName: Given Name
				    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
				    properties:
				      contextDataName:
				        ref: givenname-name
				  - id: givenname-name
				    displayName: Given Name Name
				    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				    properties:
				      contextDataName: givenname
				""", "users");
		SimplePersistentUserWithPassword user = new SimplePersistentUserWithPassword("alice", new String[] {"staff"},
				"secret".getBytes());
		user.putContextDataValue("givenname", "Alice");
		persister.insertUser(user);
		// Inserting the same name a second time is refused rather than overwriting the row.
		assertThrows(NotUniqueException.class, () -> persister.insertUser(user));

		PersistentUser read = persister.getPersistentUserByName("alice");
		assertEquals("Alice", read.getContextDataValue("givenname"));
		assertTrue(read.hasRoleWithName("staff") && read.hasRoleWithName("customer"), read.getRoles().toString());
		assertFalse(read.isLocked());

		// These changes to the read object are written back by makeUserPersistent and then checked
		// on a fresh read, with failed logins going from 0 to 1.
		read.increaseFailedLogins();
		read.setLocked();
		read.putContextDataValue("givenname", "Alicia");
		persister.makeUserPersistent(read);
		PersistentUser again = persister.getPersistentUserByName("alice");
		assertTrue(again.isLocked());
		assertEquals(1, again.getFailedLogins());
		assertEquals("Alicia", again.getContextDataValue("givenname"));
		// bob is inserted only later, so alice is the only id at this point.
		assertEquals(List.of("alice"), persister.getAllUserIds());

		// After deleteUser the lookup by name fails, yet undeleteUser returns true and the row
		// comes back with its last context data, Alicia.
		persister.deleteUser("alice");
		assertThrows(NotFoundException.class, () -> persister.getPersistentUserByName("alice"));
		assertTrue(persister.undeleteUser("alice"), "a deleted user is only marked deleted");
		assertEquals("Alicia", persister.getPersistentUserByName("alice").getContextDataValue("givenname"));

		// The hash in the string-type column reads back as the bytes written, on insert and on update.
		persister.insertUser(new SimplePersistentUserWithPassword("bob", new String[0], "Grüezi".getBytes(StandardCharsets.UTF_8)));
		// The cast relies on the returned user carrying its password hash.
		PersistentUserWithPassword bob = (PersistentUserWithPassword) persister.getPersistentUserByName("bob");
		assertArrayEquals("Grüezi".getBytes(StandardCharsets.UTF_8), bob.getPasswordHash());
		// As the next assertion expects, IdentityPasswordHash keeps the UTF-8 bytes of the
		// password as its hash, non-ASCII ä included.
		bob.setPassword("Adieu-ä", new IdentityPasswordHash());
		persister.makeUserPersistent(bob);
		assertArrayEquals("Adieu-ä".getBytes(StandardCharsets.UTF_8),
				((PersistentUserWithPassword) persister.getPersistentUserByName("bob")).getPasswordHash());
	}
}
