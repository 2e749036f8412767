package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * CredentialPersister that returns empty credentials and does not persist anything.
 */
@Plugin(description = "Static credential persister that can be used in the admin tool if credential data is not " +
      "available.")
@Builder
@NoArgsConstructor
public class StaticCredentialPersister implements CredentialPersister {

   private static final ELogger LOG = ELoggerFactory.getLogger(StaticCredentialPersister.class);


   /**
    * Gets credential bean by username.
    *
    * @param username the users username; may not be null
    * @return an empty credential bean
    * @throws IllegalArgumentException if <code>username</code> is null
    */
   @Override
   public CredentialBean getPersistentCredentialByUsername(String username) {
      if (username == null) {
         throw new IllegalArgumentException("username null");
      }

      // The username is validated above, so the debug line never prints a null user.
      LOG.debug("getPersitentCredentialByUsername() - returning empty credential for user: " + username);

      // A new bean is built on every call and nothing is read from storage, so every username gets
      // the same empty bean with serial number "1".
      final CredentialBeanImpl res = new CredentialBeanImpl("");
      res.getInitializedCurrent().setSerialNumber("1");
      return res;
   }


   /**
    * Does not store anything; only validates the arguments.
    *
    * @param username   - the users username; may not be null
    * @param credential - CredentialBean for the user; may not be null
    * @throws IllegalArgumentException if <code>username</code> or <code>credential</code> is null
    */
   @Override
   public void makeCredentialPersistent(String username, CredentialBean credential) {
      // Null arguments are rejected even though nothing is stored, matching the null check in
      // getPersistentCredentialByUsername.
      if (credential == null || username == null) {
         throw new IllegalArgumentException("username or credential null");
      }

      // The credential is discarded, so a later get still returns the empty bean.
      LOG.debug("makeCredentialPersistent() - not saving credential for user: " + username);
   }

}
