/*
 * Turns an activation-letter order into a letter and a printable file for an Airlock 2FA account.
 * createActivationLetter looks the account up in the local repository and then asks the admin API
 * user service for its attributes. If the account is unknown or permanently disabled, it stops
 * with a failure reason. Otherwise the letter service creates the letter with the order's creator
 * as author, the printing service writes it to a file for the IAM user, and a signed log entry
 * records the file. The two lookup failures are returned as Result values rather than thrown,
 * while exceptions from the collaborating services propagate.
 */
package com.taldezo.iam.servicecontainer.app.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserAttributes;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterPrintingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.log.api.signing.SigningLogger;

import java.nio.file.Path;
import java.util.Optional;

public class Airlock2FAActivationLetterOrderTaskService
{
    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAActivationLetterOrderTaskService.class);

    private final Airlock2FAUserRepository userRepository;
    private final Airlock2FAAdminApiUserService userService;
    private final Airlock2FAActivationLetterService activationLetterService;
    private final Airlock2FAActivationLetterPrintingService activationLetterPrintingService;
    /**
     * Receives one entry for each letter that is both created and printed.
     */
    private final SigningLogger signingLogger;

    public Airlock2FAActivationLetterOrderTaskService(Airlock2FAUserRepository userRepository,
                                                      Airlock2FAAdminApiUserService userService,
                                                      Airlock2FAActivationLetterService activationLetterService,
                                                      Airlock2FAActivationLetterPrintingService activationLetterPrintingService,
                                                      SigningLogger signingLogger)
    {
        this.userRepository = userRepository;
        this.userService = userService;
        this.activationLetterService = activationLetterService;
        this.activationLetterPrintingService = activationLetterPrintingService;
        this.signingLogger = signingLogger;
    }

    /**
     * The repository check comes first, so the admin API is never asked for attributes of an
     * account that is not known locally.
     */
    public Result<Airlock2FAActivationLetter, CreateLetterFailure> createActivationLetter(Airlock2FAActivationLetterOrder order)
    {
        Airlock2FAAccountId accountId = order.getAccountId();
        // An empty Optional means the account id from the order is not in the repository, and the
        // method ends with ACCOUNT_NOT_FOUND.
        Optional<Airlock2FAUser> airlock2FAUser = userRepository.findBy(accountId);
        if (airlock2FAUser.isEmpty())
        {
            LOG.info(String.format("No Airlock 2FA account found with ID %s", LogUtil.quote(accountId)));
            return Result.failure(CreateLetterFailure.ACCOUNT_NOT_FOUND);
        }

        Airlock2FAUserAttributes userAttributes = userService.getUserAttributes(accountId);
        if (userAttributes.isPermanentlyDisabled())
        {
            // The IAM user id is logged rather than the account id, unlike the not-found message
            // above.
            LOG.info("Cannot create activation letter for permanently disabled account: " + airlock2FAUser.get().getIamUserId().getValue());
            return Result.failure(CreateLetterFailure.ACCOUNT_PERMANENTLY_DISABLED);
        }

        // The creator's name from the order is wrapped into a UserId and passed as the letter's
        // creator.
        Airlock2FAActivationLetter activationLetter = activationLetterService.create(airlock2FAUser.get(), UserId.userId(order.getCreator().getName()));
        // The returned path of the printed file is what the signed log entry below records.
        Path printableFile = activationLetterPrintingService.printToFile(airlock2FAUser.get().getIamUserId(), activationLetter);
        // Logged only after creation and printing both return, and it names the file path, the IAM
        // user and the account's log data.
        signingLogger.log(String.format("Created a new Airlock 2FA activation letter %s for user %s %s",
                LogUtil.quote(printableFile),
                LogUtil.quote(airlock2FAUser.get().getIamUserId()),
                Airlock2FALogData.airlock2FALogData(airlock2FAUser.get().getAccountId())));
        return Result.result(activationLetter);
    }

    /**
     * Reasons carried by a failed Result from createActivationLetter.
     */
    public enum CreateLetterFailure
    {
        ACCOUNT_NOT_FOUND, ACCOUNT_PERMANENTLY_DISABLED, EXCEPTION
    }
}
