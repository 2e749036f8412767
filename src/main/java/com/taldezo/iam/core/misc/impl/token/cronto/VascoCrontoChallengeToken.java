/*
 * Stores an asynchronous Cronto challenge in a TokenBean by mapping each field onto one generic
 * data element: element 1 holds the secure channel message, 2 the OTP response or rejection
 * marker, 3 the push target device or push-to-all marker, 4 the transaction ID, 5 the transaction
 * ID challenge and 6 the push title. Instances come from the static factory, which gives the bean
 * a serial ID if it has none. Because response and rejection share element 2, and device ID and
 * push-to-all share element 3, the last setter called for a slot wins.
 */
package com.taldezo.iam.core.misc.impl.token.cronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceId;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@SuppressWarnings( "PMD.ServiceOrDaoClassShouldEndWithImplRule" )//Excluded as this class is not a service.
public class VascoCrontoChallengeToken extends AbstractToken implements CrontoChallengeToken
{
     /**
      * Private, so the factory below is the only way in and serial defaulting always runs.
      */
     private VascoCrontoChallengeToken ( TokenBean delegate )
     {
          super ( delegate, KnownTokenTypes.VASCOCRONTOCHALLENGE );
     }

     public static VascoCrontoChallengeToken createVascoCrontoChallengeToken ( TokenBean delegate )
     {
          var token = new VascoCrontoChallengeToken ( delegate );
          // Only a blank serial (null, empty or whitespace) is replaced, so an existing token
          // keeps its serial when wrapped again.
          if ( StringUtils.isBlank ( delegate.getSerialId () ) )
               delegate.setSerialId ( CrontoUtils.generateRandomHexString ( 16 ) );
          return token;
     }

     public void setSecureChannelMessage ( SecureChannelMessage message )
     {
          setGenericDataElement1 ( message.getMessage () );
     }

     public SecureChannelMessage getSecureChannelMessage ()
     {
          return SecureChannelMessage.secureChannelMessage ( getGenericDataElement1 () );
     }

     @Override
     public void setResponse ( CrontoOtp response )
     {
          // Overwrites element 2, so a rejection recorded earlier is replaced by this OTP.
          setGenericDataElement2 ( response.getOtp () );
     }

     @Override
     public Optional<CrontoOtp> getResponse ()
     {
          // Blank values and the rejection marker both yield empty, so callers need isRejected to
          // tell a rejected challenge from a pending one.
          return Optional.ofNullable ( StringUtils.trimToNull ( getGenericDataElement2 () ) )
               .filter ( s -> !REJECTED.equals ( s ) ).map ( CrontoOtp::new );
     }

     @Override
     public void setRejected ()
     {
          setGenericDataElement2 ( REJECTED );
     }

     @Override
     public boolean isRejected ()
     {
          // Exact, case-sensitive match without the trimming used by getResponse.
          return Strings.CS.equals ( getGenericDataElement2 (), REJECTED );
     }

     @Override
     public boolean isExpiredAt ( Date reference )
     {
          // A missing range or missing end date counts as expired; with an end date of 10:00, a
          // reference of 10:00 is not expired but 10:01 is.
          if ( getValidityRange () == null )
               return true;
          Date validUntil = getValidityRange ().getToDate ();
          return validUntil == null || validUntil.before ( reference );
     }

     public void setPushDeviceId ( CrontoDeviceId deviceId )
     {
          // Shares element 3 with the push-to-all marker, so this cancels push-to-all.
          setGenericDataElement3 ( deviceId.getInternalId () );
     }

     public Optional<CrontoDeviceId> getPushDeviceId ()
     {
          String rawDeviceId = getGenericDataElement3 ();
          // Checked first so the ALL marker is never read as a device ID.
          if ( isPushToAll () )
               return Optional.empty ();
          if ( StringUtils.isBlank ( rawDeviceId ) )
               return Optional.empty ();
          return Optional.of ( new VascoCrontoDeviceId ( rawDeviceId ) );
     }

     public void setTransactionId ( String transactionId )
     {
          setGenericDataElement4 ( transactionId );
     }

     public Optional<String> getTransactionId ()
     {
          // Whitespace-only values are treated as absent.
          return Optional.ofNullable ( StringUtils.trimToNull ( getGenericDataElement4 () ) );
     }

     public void setTransactionIdChallenge ( SecureChannelMessage transactionIdChallenge )
     {
          setGenericDataElement5 ( transactionIdChallenge.getMessage () );
     }

     public Optional<SecureChannelMessage> getTransctionIdChallenge ()
     {
          return Optional.ofNullable ( StringUtils.trimToNull ( getGenericDataElement5 () ) )
               .map ( SecureChannelMessage::secureChannelMessage );
     }

     public void setPushChallengeTitle ( String transactionIdChallenge )
     {
          setGenericDataElement6 ( transactionIdChallenge );
     }

     public String getPushChallengeTitle ()
     {
          // Returned as stored, without the trimming or Optional used by the other getters.
          return getGenericDataElement6 ();
     }

     @Override
     public UserId getUserId ()
     {
          // The owner is the user of the first assignment in the bean's collection; an unassigned
          // token throws instead of returning null.
          return getDelegate ().getAssignments ().stream ().findFirst ().map ( TokenAssignment::getUser )
               .map ( UserId::userId )
               .orElseThrow ( () -> new IllegalStateException (
                    "Cronto Challenge Token is not assigned to anyone. This should not happen." ) );
     }

     private static final String PUSH_TO_ALL_KEY = "ALL";

     public void setPushToAll ()
     {
          // Overwrites any device ID stored by setPushDeviceId.
          setGenericDataElement3 ( PUSH_TO_ALL_KEY );
     }

     public boolean isPushToAll ()
     {
          return PUSH_TO_ALL_KEY.equals ( getGenericDataElement3 () );
     }
}
