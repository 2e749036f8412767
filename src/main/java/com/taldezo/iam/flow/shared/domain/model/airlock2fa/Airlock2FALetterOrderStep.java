/*
 * Orders an Airlock 2FA activation letter without user interaction, all within initialize. It
 * first checks that both the order service and the 2FA user are available, then creates an order
 * for the user's account, with the IAM user recorded as creator. The outcome is written to the
 * signing and helpdesk logs, and the step succeeds whether a new order was created or not.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderCreator;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FALetterOrderStepConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Optional;

/**
 * Triggers the ordering of an Airlock 2FA activation letter.
 * <p>
 * If a letter has already been ordered for the user, no further letter is created.
 */
@LogicForConfig(Airlock2FALetterOrderStepConfig.class)
public class Airlock2FALetterOrderStep implements FlowStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FALetterOrderStep.class);

	/**
	 * Both may be absent where the step runs, so initialize checks them before any get().
	 */
	private final Optional<Airlock2FAActivationLetterOrderService> activationOrderService;
	private final Optional<Airlock2FAUser> user;
	private final SigningLogger signingLogger;
	private final HelpdeskLogger helpdeskLogger;

	@Inject
	@Builder
	public Airlock2FALetterOrderStep(
			Optional<Airlock2FAActivationLetterOrderService> activationOrderService,
			Optional<Airlock2FAUser> user,
			SigningLogger signingLogger,
			HelpdeskLogger helpdeskLogger) {
		this.activationOrderService = activationOrderService;
		this.user = user;
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
	}

	@Override
	public StepResult initialize() {
		// The service is checked first, so if both are missing the result is UNEXPECTED_CALL.
		if (activationOrderService.isEmpty()) {
			LOG.info("Can't create activation letter order because no activation letter order configuration is present");
			return stepResultFactory().fail(GenericStepError.UNEXPECTED_CALL).build();
		}
		// A missing user fails with NO_VALID_TOKEN instead.
		if (user.isEmpty()) {
			LOG.info("Can't create activation letter order because no 2FA user is associated with the executed step");
			return stepResultFactory().fail(GenericStepError.NO_VALID_TOKEN).build();
		}

		UserId iamUserId = user.get().getIamUserId();
		// The creator holds the IAM user ID, while the order itself is placed under the account ID
		// below.
		Airlock2FAActivationLetterOrderCreator creator = Airlock2FAActivationLetterOrderCreator.orderCreator(iamUserId);
		Optional<Airlock2FAActivationLetterOrder> order = activationOrderService.get()
				.createOrder(user.get().getAccountId(), creator);
		// A present result carries the new order, and its ID is written to both logs.
		if (order.isPresent()) {
			signingLogger.log("User %s ordered an Airlock 2FA activation letter, which was created with ID %s",
					LogUtil.quote(iamUserId), LogUtil.quote(order.get().getId()));
			helpdeskLogger.log(iamUserId, "Ordered an Airlock 2FA activation letter, which got the ID %s",
					LogUtil.quote(order.get().getId()));
		} else {
			// An empty result from createOrder is logged as a letter that has already been
			// ordered.
			signingLogger.log("User %s tried to order an Airlock 2FA activation letter, but a letter has already been ordered.",
					LogUtil.quote(iamUserId));
			helpdeskLogger.log(iamUserId,
					"Tried to order an Airlock 2FA activation letter, but a letter has already been ordered");
		}
		// Success in both branches, so the step result does not show whether a new letter was
		// created.
		return stepResultFactory().success().build();
	}

	@Override
	public String getDescription() {
		return "Airlock 2FA Non Interactive Letter Order Step";
	}
}
