/*
 * Runs a two-step matrix-card challenge-response login for tests, where the username and the
 * response text decide the outcome. A caller gets a session from getAuthenticationSession, which
 * adds it to a shared pool. The caller then calls authenticate, directly or through getNextResult
 * or getNextResultFromSimulation, first with a user credential and then with a challenge response.
 * The private DummySession keeps the step, username and simulation flag between those calls. Every
 * failure or success result removes the session from the pool, so later calls with it are refused.
 * Every returned result passes through addAuthResultMetaData, which stamps plugin identity,
 * description, factor info and the TAN method.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.ChallengeResponseCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.authen.result.MatrixChallengeCoordinate;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.security.util.SeededSecureRandom;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/**
 * Dummy authenticator plug-in to test matrix card authentication.
 * <p>
 * Expects a credential of type <class>UserCredential</class> (or a subtype) in the first step and 
 * responds with a random challenge of three coordinate pairs.
 * </p>
 * <p>
 * Usernames and responses other than the challenge (just concatenate the coordinate pairs; no spaces) are processed
 * as follows:
 * <ul>
 * <li>User "unknown" is unknown.</li>
 *    <li>User "ambiguous" is abiguous</li>
 * <li>User "locked" is a locked user</li>
 * <li>User "invalid" is an invalid user</li>
 * <li>User "unspec" results in an unspecified authentication failure</li>
 * <li>The request will result in an <class>AuthenticatorException</class> if any response contains "except".</li>
 * <li>The request will be accepted if any response contains "accept".</li>
 * <li>All other responses are not accepted.</li>
 * </ul>
 * </p><p>
 *    If the authentication succeeds, the roles "role1" and "role2" are granted to the user.
 * </p><p>
 *   There are no configuration properties.</p>
 * <p>The plugin writes the canonical class name description of this plugin to the context data container. The class name
 * is stored under the key <code>authPluginClassName </code>. A short description of this authentication method is
 * stored under the key <code>authMethodShortDesc </code>.
 * This information may be used by callers.</p>
 *
 */
@Plugin(description="Dummy authenticator plug-in to test matrix card authentication. "
    + "<p>"
    + "\tExpects a credential of type <class>UserCredential</class> (or a subtype) in the first step and "
    + "\tresponds with a random challenge of three coordinate pairs. "
    + "</p>"
    + " <p>Usernames and responses other than the challenge (just concatenate the coordinate pairs; no spaces) are "
      + "processed as follows: <ul> "
    + "\t<li>User \"unknown\" is unknown.</li>"
    + "    <li>User \"ambiguous\" is abiguous</li> "
    +"\t<li>User \"locked\" is a locked user</li> "
    + "\t<li>User \"invalid\" is an invalid user</li> "
    + "\t<li>User \"unspec\" results in an unspecified authentication failure</li> "
    + "\t<li>The request will result in an <class>AuthenticatorException</class> if any response contains \"except\"."
    + "</li> "
    + "\t<li>The request will be accepted if any response contains \"accept\".</li> "
    + "\t<li>All other responses are not accepted.</li> "
    + "</ul> "
    + "</p><p> "
    + "\tIf the authentication succeeds, the roles \"role1\" and \"role2\" are granted to the user. "
    + "</p><p> "
    + "  There are no configuration properties."
    + "</p><p>"
    + "The plugin writes the canonical class name description of this plugin to the context data "
    + "container. The class name"
    + " is stored under the key <code>authPluginClassName </code>. "
    + "A short description of this authentication method is"
    + " stored under the key <code>authMethodShortDesc </code>. " 
    + "This information may be used by callers.</p>"
)
public class DummyMatrixAuthenticator implements Authenticator, StealthSecondAuthenticationStep {
   /** Valid response. */
   public static final String VALID_RESPONSE = "accept";
   /** Invalid response. */
   public static final String INVALID_RESPONSE = "invalid";
   /** Provoke exception. */
   public static final String EXCEPTION_RESPONSE = "except";
   
   // One generator is shared by all instances and is used only to draw challenge letters and
   // indices.
   private static final Random RANDOM = SeededSecureRandom.getInstance();
   
   /**
    * Returns the matrix for the challenge. Does not use an AXM.
    * <p>
    * Test only. Don't use in production.
    * </p>
    * @return the challenge
    */
   private static MatrixChallengeCoordinate[] generateMatrixChallenge() {
      // Builds three coordinates, each drawn on its own, so the same letter and index pair can
      // appear more than once.
      MatrixChallengeCoordinate[] ch = new MatrixChallengeCoordinate[3];
      // The letter is 'A' plus a value from 0 to 25, so it is always one of A to Z. For example, a
      // draw of 2 gives "C".
      final int numberOfChars = 26;
      // The index is nextInt(20)+1, which ranges from 1 to 20. For example, a draw of 6 gives "7".
      final int maxNumberOfIndices = 20;
      ch[0] = new MatrixChallengeCoordinate(
          "" + (char) ('A' + RANDOM.nextInt(numberOfChars)),
          "" + (RANDOM.nextInt(maxNumberOfIndices) + 1));
      ch[1] = new MatrixChallengeCoordinate(
         "" + (char) ('A' + RANDOM.nextInt(numberOfChars)),
         "" + (RANDOM.nextInt(maxNumberOfIndices) + 1));
      ch[2] = new MatrixChallengeCoordinate(
         "" + (char) ('A' + RANDOM.nextInt(numberOfChars)),
         "" + (RANDOM.nextInt(maxNumberOfIndices) + 1));
      return ch;
   }
   
   
   // Holds the sessions handed out by getAuthenticationSession. authenticate accepts only sessions
   // found here. DummySession does not override equals, so lookup is by object identity.
   private final Set<AuthenticationSession> sessionPool;

   /**
    * Creates an instance of this class.
    * @param sessionPool the session pool
    */
   public DummyMatrixAuthenticator(final Set<AuthenticationSession> sessionPool) {
      // Stores the given set as it is, so several authenticators built with the same set share one
      // pool.
      this.sessionPool = sessionPool;
   }
   
   /**
    * Default constructor.
    */
   public DummyMatrixAuthenticator() {
      this.sessionPool = new HashSet<>();
   }
      
   
   // Dispatches on the session step: step 1 checks the username and issues a challenge, and any
   // other step checks the response.
   @Override
   public AuthenticationResult authenticate(final AuthenticationSession session, final Credential credentials) 
       throws AuthenticatorException {      
      if (credentials == null) {
         throw new IllegalArgumentException("credentials null");
      }     
      // Rejects sessions that were never issued or that a result has already ended. This runs
      // before the session is adapted, so an unknown session fails with AuthenticatorException.
      if (!sessionPool.contains(session)) {
         throw new AuthenticatorException(DummyMatrixAuthenticator.class.getSimpleName() 
             + " could not find authenticaiton session");
      }
      // Gets the DummySession view of the session so the step, username and simulation flag
      // survive between calls.
      DummySession mySession = Adapter.adapt(session).to(DummySession.class);
      if (mySession.getStep() == 1) {
         // In step 1 only a UserCredential or a subtype is accepted. Any other type throws and
         // leaves the session at step 1.
         if (!(credentials instanceof UserCredential)) {
            throw new AuthenticatorException("The passed credential in the first step has type " 
                + credentials.getClass().getName()
                + " and cannot be cast to " + UserCredential.class.getName());      
         }
         UserCredential userCreds = (UserCredential) credentials;
         String username = userCreds.getUserName();
         // The username is stored before any branch, so the success path in step two can build the
         // authentee from it.
         mySession.setUsername(username);         
         // In simulation mode, every username goes straight to the challenge, including the
         // special ones, and the session stays in the pool.
         if (mySession.isSimulationMode()) {
            mySession.proceedToStepTwo();
            return addAuthResultMetaData(AuthenticationFailedChallenge.MATRIX_CHALLENGE.createResult(
                generateMatrixChallenge()).setTokenIdentifier("123456789"));            
         }         
         // The string literal is on the left of each comparison, so a null username matches no
         // special case and falls through to the challenge.
         if ("unknown".equals(username)) {
            // Each special username ends the session before returning its failure, so a retry
            // needs a new session.
            removeSession(mySession);
            AuditLogger.log(DummyMatrixAuthenticator.class, LogTypes.USER_INVALID_SAT, "user not found");
            return addAuthResultMetaData(AuthenticationFailed.USER_NOT_FOUND.createResult());               
         } else if ("ambiguous".equals(username)) {
            removeSession(mySession);
            AuditLogger.log(DummyMatrixAuthenticator.class, LogTypes.USER_INVALID_SAT, "username ambiguous");
            return addAuthResultMetaData(AuthenticationFailed.USER_AMBIGUOUS.createResult());
         }
         else if ("locked".equals(username)) {
            removeSession(mySession);
            AuditLogger.log(DummyMatrixAuthenticator.class, LogTypes.USER_LOCKED_SAT, "user locked");
            return addAuthResultMetaData(AuthenticationFailed.USER_LOCKED.createResult());               
         }
         else if ("invalid".equals(username)) {
            removeSession(mySession);
            AuditLogger.log(DummyMatrixAuthenticator.class, LogTypes.USER_INVALID_SAT, "username invalid");
            return addAuthResultMetaData(AuthenticationFailed.USER_INVALID.createResult());               
         }
         else if ("unspec".equals(username)) {
            removeSession(mySession);
            AuditLogger.log(DummyMatrixAuthenticator.class, LogTypes.AUTHENTICATION_FAILED_SAT, "unspecified reason");
            return addAuthResultMetaData(AuthenticationFailed.UNSPECIFIED.createResult());               
         }
         else {
            // Ordinary usernames move the session to step two and get a fresh random challenge
            // with a fixed token identifier.
            mySession.proceedToStepTwo();
            return addAuthResultMetaData(AuthenticationFailedChallenge.MATRIX_CHALLENGE.createResult(
                generateMatrixChallenge()).setTokenIdentifier("123456789"));               
         }
      }
      else {
         // Any step other than 1 is treated as step two and needs a ChallengeResponseCredential.
         if (!(credentials instanceof ChallengeResponseCredential)) {
            throw new AuthenticatorException("The passed credential in the second step has type " 
                + credentials.getClass().getName()
                + " and cannot be cast to " + ChallengeResponseCredential.class.getName());      
         }         
         String response = ((ChallengeResponseCredential) credentials).getResponse();
         // "accept" is checked before "except", so outside simulation mode a response such as
         // "xyzacceptexcept" succeeds. In simulation mode this branch is skipped, so step two
         // never succeeds there.
         if ((!mySession.isSimulationMode()) && response.contains(DummyMatrixAuthenticator.VALID_RESPONSE)) {
            // The authentee gets the username stored in step 1 and the two fixed roles.
            AuthenteeImpl authentee = new AuthenteeImpl(mySession.getUsername());
            authentee.addGrantedRoleName("role1");
            authentee.addGrantedRoleName("role2");
            // The session is removed before the result is returned, so the same session cannot be
            // used to log in twice.
            removeSession(mySession);
            AuditLogger.log(DummyMatrixAuthenticator.class, LogTypes.LOGIN_SUCCESSFUL_SAT, "authentication successful");
            // Marks the successful factor as CRAM_MATRIX. addAuthResultMetaData then leaves this
            // factor info alone because it is already set.
            AuthenticationResult successResult = new AuthenticationSuccessful(authentee)
                  .withAuthenticationFactorInfo(AuthenticationFactorInfo.successfulFactorInfoFromDetail(
                        KnownAuthenticationFactorDetail.CRAM_MATRIX));
            return addAuthResultMetaData(successResult);

         } else if (response.contains(DummyMatrixAuthenticator.EXCEPTION_RESPONSE)) {
            // The session is not removed here and stays at step two, so the same session can send
            // another response.
            throw new AuthenticatorException("Test exception triggered by user input.");
         } else {
            // Every other response, for example "abc", ends the session with a wrong-response
            // failure.
            return  tokenWrongResponse(mySession);
         }
      }
   }


   // Supplies the identity value that addAuthResultMetaData writes under the authPluginClassName
   // key.
   @Override
   public AuthPluginContextValue authPluginClassContextValue() {
      return LegacyAuthPluginContextValue.DUMMY_MATRIX_AUTHENTICATOR;
   }


   // Ends the session, audits the failure and returns RESPONSE_WRONG with failed CRAM_MATRIX
   // factor info set before the common metadata is added.
   private AuthenticationResult tokenWrongResponse(final DummySession mySession) {
      removeSession(mySession);
      AuditLogger.log(DummyMatrixAuthenticator.class, LogTypes.AUTHENTICATION_FAILED_SAT, "token wrong");
      AuthenticationResult failedResult = AuthenticationFailedChallenge.RESPONSE_WRONG.createResult()
         .withAuthenticationFactorInfo(AuthenticationFactorInfo.failedFactorInfoFromDetail(
       KnownAuthenticationFactorDetail.CRAM_MATRIX));
      return addAuthResultMetaData(failedResult);
   }
   
   // The generic type lets callers keep the specific result type they pass in. A null result is
   // rejected at once.
   private <T extends AuthenticationResult> T addAuthResultMetaData(final T result) {
      Objects.requireNonNull(result, "res must not be null");
      result.addValueToContextData("authPluginClassName", 
            authPluginClassContextValue().contextValue());
      result.addValueToContextData("authMethodShortDesc", 
            "Dummy matrix card authenticator.");
      // Results that already carry factor info, such as the success and wrong-response results,
      // keep it. Only the others get defaults.
      result.initializeAuthenticationFactorInfoIfNotSet();
      result.setAuthenticationMethod(KnownAuthenticationMethods.TAN);
      return result;
  }
   
   // A null session is ignored. Removal locks the pool so it does not overlap with
   // getAuthenticationSession adding to the same set.
   private void removeSession(final DummySession session) {
      if (session == null) {
         return;
      }
      synchronized (sessionPool) {
         sessionPool.remove(session);
      }
   }
   
   // Each call creates a new session at step 1 with simulation off and registers it. authenticate
   // needs this registration.
   @Override
   public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
      AuthenticationSession s = new DummySession();
      synchronized (sessionPool) {
         sessionPool.add(s);
      }
      return s;
   }


   // The user Optional is ignored, so the result depends only on the session and the credential.
   @Override
   public AuthenticationResult getNextResult(final AuthenticationSession authenticationSession,
       final Credential credential, final Optional<PersistentUser> user) throws AuthenticatorException {
      return authenticate(authenticationSession, credential);
   }


   @Override
   public AuthenticationFailed getNextResultFromSimulation(final AuthenticationSession authenticationSession, 
       final Credential credential, final Optional<PersistentUser> user) throws AuthenticatorException {
      // The simulation flag is set on the session and never cleared, so it also covers every later
      // step of that session.
      Adapter.adapt(authenticationSession).to(DummySession.class).setSimulationMode(true);
      // The result is cast to AuthenticationFailed to match this method's declared return type.
      return (AuthenticationFailed) authenticate(authenticationSession, credential);
   }
   
   
   // Per-login state. step goes only from 1 to 2, and its fields are read and written without
   // locking.
   private static class DummySession implements AuthenticationSession {
      /**
       * Starts at 1, so a new session always expects a UserCredential first.
       */
      private int step = 1;
      /**
       * Stays null until the first authenticate call stores the credential's username, which may
       * itself be null.
       */
      private String username = null;
      private boolean simulationMode = false;
      
      public DummySession() {
      }
      
      public void setUsername(final String username) {
         this.username = username;
      }
      
      public int getStep() {
         return step;
      }
      
      /**
       * Moves one way only: nothing in this class sets the step back to 1.
       */
      public void proceedToStepTwo() {
         step = 2;
      }
      
      public String getUsername() {
         return username;
      }


      /**
       * Set only by getNextResultFromSimulation. It stops step two from succeeding and makes step
       * 1 skip the username checks.
       */
      public void setSimulationMode(final boolean b) {
         simulationMode = b;         
      }


      public boolean isSimulationMode() {
         return simulationMode;
      }
      
   }

/**
 * Returns an instance of DummyMatrixAuthenticatorBuilder.
 * @return the builder
 */
@SuppressFBWarnings(justification = "generated code")
public static DummyMatrixAuthenticatorBuilder builder() {
    // Returns a new builder with no pool set.
    return new DummyMatrixAuthenticatorBuilder();
}
/**
 * Creates instances of DummyMatrixAuthenticator.
 */
@SuppressFBWarnings(justification = "generated code")
public static class DummyMatrixAuthenticatorBuilder {
    /**
     * Stays null unless sessionPool(...) is called before build.
     */
    @SuppressFBWarnings(justification = "generated code")
    private Set<AuthenticationSession> sessionPool;
    @SuppressFBWarnings(justification = "generated code")
    DummyMatrixAuthenticatorBuilder() {
    }
    /**
     * @param sessionPool the sessionPool to set
     * @return this for chaining
     */
    @SuppressFBWarnings(justification = "generated code")
    public DummyMatrixAuthenticatorBuilder sessionPool(final Set<AuthenticationSession> sessionPool) {
        // Keeps the given set itself, so the built authenticator shares it with the caller.
        this.sessionPool = sessionPool;
        return this;
    }    
    /**
     * Returns a new immutable instance.
     * @return new instance
     */
    @SuppressFBWarnings(justification = "generated code")
    public DummyMatrixAuthenticator build() {
        // Passes the pool exactly as set, which is null if sessionPool(...) was never called.
        return new DummyMatrixAuthenticator(this.sessionPool);
    }
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
        // Includes the pool's own toString, so its contents appear in the text.
        return "DummyMatrixAuthenticator.DummyMatrixAuthenticatorBuilder(sessionPool=" + this.sessionPool + ")";
    }
}
}
