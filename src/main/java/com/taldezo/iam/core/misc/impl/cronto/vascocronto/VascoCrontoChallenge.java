/*
 * Holds a Cronto challenge for a user: a secure channel message, its challenge type, and an
 * optional token id whose presence marks online validation. The message is rendered as a PNG
 * cryptogram for screen display and is also exposed as the raw challenge string. mapify and
 * demapify carry all four values through string keys. The token id is written only when present,
 * so a cleared token stays absent after a round trip.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.util.ImageUtils;
import com.taldezo.iam.core.misc.util.vasco.VascoChallenge;
import com.vasco.image.exception.ImageGeneratorSDKException;
import com.vasco.image.generator.ImageGeneratorSDK;

import java.awt.image.BufferedImage;
import java.util.Optional;

import lombok.Getter;

@Getter
public final class VascoCrontoChallenge implements CrontoChallenge
{
    private static final String USER_ID_KEY = "userId";
    private static final String MESSAGE_KEY = "message";
    private static final String TYPE_KEY = "type";
    private static final String TOKEN_ID_KEY = "tokenId";

    private final UserId userId;
    private final SecureChannelMessage message;
    private final VascoChallenge.VascoChallengeType challengeType;
    /**
     * This is the only mutable field. clearChallengeToken empties it, after which
     * isOnlineValidation returns false.
     */
    private Optional<String> challengeTokenId;

    public VascoCrontoChallenge( UserId userId, SecureChannelMessage message, VascoChallenge.VascoChallengeType challengeType )
    {
        this.userId = userId;
        this.message = message;
        this.challengeType = challengeType;
        this.challengeTokenId = Optional.empty();
    }

    public VascoCrontoChallenge( UserId userId, SecureChannelMessage message, VascoChallenge.VascoChallengeType challengeType, String challengeTokenId )
    {
        this.userId = userId;
        this.message = message;
        this.challengeType = challengeType;
        // ofNullable lets demapify pass null when no token was stored, which gives the same state
        // as the three-argument constructor.
        this.challengeTokenId = Optional.ofNullable( challengeTokenId );
    }

    @Override
    public boolean isOnlineValidation()
    {
        return challengeTokenId.isPresent();
    }

    @Override
    public Cryptogram getCryptogramForScreen()
    {
        return new Cryptogram( ImageUtils.imageAsString( getCryptogram( false ), ImageUtils.ImageFormat.PNG ) );
    }

    private BufferedImage getCryptogram( boolean onPaper )
    {
        try
        {
            return ImageGeneratorSDK.generateCrontoSign( 5, this.message.getMessage(), onPaper );
        }
        catch( ImageGeneratorSDKException e )
        {
            // The checked SDK exception is wrapped in an unchecked FailureException, and the SDK
            // error code is kept in the message.
            throw new FailureException( "Exception while creating cryptogram (error code " + e.getErrorCode() + ")", e );
        }
    }

    @Override
    public Optional<String> getRawChallengeString()
    {
        return Optional.of( message.getMessage() );
    }

    public void clearChallengeToken()
    {
        this.challengeTokenId = Optional.empty();
    }

    @Override
    public MapifiedValues mapify()
    {
        // The type is stored by enum name and read back with valueOf, so renaming a constant makes
        // stored challenges throw IllegalArgumentException on demapify.
        return MapifiedValuesBuilder.mapifiedValues()
                .put( USER_ID_KEY, userId.getValue() )
                .put( MESSAGE_KEY, message.getMessage() )
                .put( TYPE_KEY, challengeType.name() )
                .putIfPresent( TOKEN_ID_KEY, challengeTokenId )
                .build();
    }

    public static VascoCrontoChallenge demapify( MapifiedValues values )
    {
        return new VascoCrontoChallenge(
                values.simpleValue( USER_ID_KEY, UserId::userId ),
                values.simpleValue( MESSAGE_KEY, SecureChannelMessage::secureChannelMessage ),
                values.simpleValue( TYPE_KEY, v -> VascoChallenge.VascoChallengeType.valueOf( (String) v ) ),
                (String) values.getOptional( TOKEN_ID_KEY ).orElse( null ) );
    }
}
