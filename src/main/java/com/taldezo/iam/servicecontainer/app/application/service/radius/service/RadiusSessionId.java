/*
 * Holds the Radius State attribute bytes that key an authentication session. A new id is made from
 * an AuthenticationState with random digits, and one parsed from a request is made from received
 * bytes. Equality and hashing depend only on byte content, so a received State finds the session
 * stored under the id that was sent out.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.base.Joiner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public final class RadiusSessionId
{
    private static final int SESSION_ID_RANGE = 900_000_000;
    private static final int SESSION_ID_OFFSET = 100_000_000;

    private static final SecureRandom PRNG = SeededSecureRandom.getInstance();

    private final byte[] stateBytes;

    public RadiusSessionId(
            final AuthenticationState authState,
            final boolean useRsaAceCompatibilityMode) throws IllegalStateException
    {
        final AuthenticationState.Identifier identifier = authState.getStateCode();
        // Compatibility mode encodes the state code into the bytes; only three codes have a prefix
        // and any other code throws.
        if (useRsaAceCompatibilityMode)
        {
          // In ACE/RSA compatibility mode, Radius state value is a structured ASCII string as following:
          //
          //   SECURID_<name>|<version>=<id>;
          //
          // where:
          //   * name: one of WAIT, NPIN, NEXT
          //   * version: always 0
          //   * id: a random integer, identifying the user session
          //   * ; terminates the string

          final StringBuilder state = new StringBuilder();

          if (AuthenticationState.Identifier.NEXT_TOKEN_REQUIRED == identifier)
          {
            state.append("SECURID_NEXT|0=");
          }
          else if (AuthenticationState.Identifier.NEW_PIN_REQUIRED == identifier)
          {
            state.append("SECURID_NPIN|0=");
          }
          else if (AuthenticationState.Identifier.NEW_PIN_ACCEPTED == identifier)
          {
            state.append("SECURID_WAIT|0=");
          }
          else
          {
            throw new IllegalStateException("Unknown radius state code: "+identifier.name()+
                    ". This state cannot be processed when in ACE/RSA compatibility mode. See configuration documentation.");
          }

          // nextInt(900_000_000) returns 0..899,999,999, so adding the offset always gives nine
          // digits; 42 becomes 100000042 and the state reads "SECURID_NEXT|0=100000042;".
          int sessionId = SESSION_ID_OFFSET + PRNG.nextInt(SESSION_ID_RANGE);

          state.append(sessionId);
          state.append(';');
          this.stateBytes = state.toString().getBytes(StandardCharsets.US_ASCII);
        }
        else
        {
          // In normal mode, a unique session ID is randomly generated
          int sessionIdPart1 = SESSION_ID_OFFSET + PRNG.nextInt(SESSION_ID_RANGE);
          int sessionIdPart2 = SESSION_ID_OFFSET + PRNG.nextInt(SESSION_ID_RANGE);
          // Both parts always have nine digits, so the joined state is always 18 ASCII digits with
          // no separator.
          String concatenadOffsets = Joiner.on("").join(sessionIdPart1, sessionIdPart2);

          this.stateBytes = concatenadOffsets.getBytes(StandardCharsets.US_ASCII);
        }
      }

    public RadiusSessionId(final byte[] stateBytes)
    {
        // Cloned so later changes to the caller's array do not alter this key; null stays null.
        this.stateBytes = (null == stateBytes) ? null : stateBytes.clone();
    }

    /**
     * Simple multiplicative hash over the state bytes, reduced modulo 2^25.
     */
    @Override
    public int hashCode()
    {

        // Starts at 1 and multiplies by each signed byte, keeping the remainder modulo 2^25; bytes
        // "1","2" (49, 50) give 49 and then 2450. Equal arrays always give equal hashes, as equals
        // requires.
        long hash = 1;
        long hashModulus = 1<<25;
        for(byte b : this.stateBytes)
        {
          hash = (hash * b)%hashModulus;
        }
        return (int)hash;
    }

    public byte[] getStateBytes()
    {
        // Returns the internal array itself, not a copy.
        return this.stateBytes;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof RadiusSessionId)
        {
            // Compares array contents, so ids built from separate packets with the same bytes are
            // equal.
            return Arrays.equals(((RadiusSessionId) obj).getStateBytes(), this.stateBytes);
        }
        else
        {
            return false;
        }
    }
}
