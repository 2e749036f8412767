/*
 * Adapts an MtanItem to the Iak lifecycle, so order state and letter dates live on the item
 * itself. Ordering records the admin on the item, and cancelling resets it. Generation creates a
 * secret through the MtanHandler, stamps the item's dates and renders the letter. The item's order
 * is cleared only after rendering has succeeded. Instances are created through the Lombok builder.
 */
package com.taldezo.iam.common.domain.model.mtan;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.renderer.SecretLetterRenderer;
import com.taldezo.iam.core.misc.util.password.generator.PasswordRendererException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MtanItemBackedIak implements Iak {

	/**
	 * Only generate uses the renderer, so instances used just for ordering or reading dates may be
	 * built without one.
	 */
	private final Optional<SecretLetterRenderer> letterRenderer;

	private final UserId userId;

	private final String admin;

	@Getter
	private final MtanItem mtanItem;

	private final MtanHandler mtanHandler;

	@Override
	public boolean isOrdered() {
		return mtanItem.hasBeenOrdered();
	}

	@Override
	public Optional<Date> getGenerationDate() {
		return mtanItem.getIAKLetterGenerationDate();
	}

	@Override
	public Optional<Date> getDeliveryDate() {
		return Optional.ofNullable(mtanItem.getDeliveryDate());
	}

	@Override
	public void generate() {
		// An absent renderer fails fast, before any secret is created or the item is touched.
		var renderer = letterRenderer.orElseThrow(() -> new FailureException("caller must ensure that letterRenderer is present"));
		try {
			// The handler stores the secret's hash in the token, and the plain secret is only
			// passed on to the renderer.
			String secret = mtanHandler.generateSecretAndStoreHashInToken(userId.getValue(), mtanItem);
			// One timestamp serves as generation date, delivery date and the date printed by the
			// renderer, so all three agree.
			Date generationDate = new Date();
			mtanItem.setIAKLetterGenerationDate(generationDate);
			mtanItem.setDeliveryDate(generationDate);
			Map<String, Object> contextData = mtanHandler.getContextDataForIAKLetter(userId.getValue());
			renderer.renderSecretLetter(secret, userId.getValue(), admin, contextData, generationDate);
			// Reached only when rendering did not throw, so a failed render leaves the order
			// pending; the hash and dates already set on the item are not undone here.
			mtanItem.resetOrder();
		} catch (MtanHandlerException | IOException | PasswordRendererException e) {
			throw new FailureException(String.format("Could not generate IAK letter for user '%s'", userId), e);
		}
	}

	@Override
	public void order() {
		mtanItem.order(admin);
	}

	@Override
	public void cancelOrder() {
		mtanItem.resetOrder();
	}
}
