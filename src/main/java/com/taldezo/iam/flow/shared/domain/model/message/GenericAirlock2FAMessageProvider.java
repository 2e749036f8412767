/*
 * Builds a 2FA message from configured settings. The value map is fetched once, and that single
 * copy feeds the title translation and every item translation. The title resource key becomes the
 * message type. Each information item is resolved in configured order into a key/value pair, each
 * part cut to its own length limit. A blank key always throws. A blank value either drops the item
 * or throws, depending on the item's omitIfValueEmpty flag.
 */
package com.taldezo.iam.flow.shared.domain.model.message;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageItem;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProvider;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProviderException;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.GenericAirlock2FAMessageProviderConfig;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

/**
 * Generic implementation of {@link Airlock2FAMessageProvider} which uses 2FA information item descriptions for the message content with
 * values obtained from associated providers and descriptions for title. The providers already provide localized or localization independent
 * values.
 *
 */
@LogicForConfig(GenericAirlock2FAMessageProviderConfig.class)
public final class GenericAirlock2FAMessageProvider implements Airlock2FAMessageProvider {

	/**
	 * The constructor sets all three collaborators once, so each call uses the same settings,
	 * value source and translator.
	 */
	private final GenericAirlock2FAMessageProviderSettings settings;
	private final ValueMapProvider valueProvider;
	private final MessageProviderHelper messageProvider;

	@Inject
	public GenericAirlock2FAMessageProvider(final GenericAirlock2FAMessageProviderSettings settings, final ValueMapProvider valueProvider,
			final MessageProviderHelper messageProvider) {
		this.settings = settings;
		this.valueProvider = valueProvider;
		this.messageProvider = messageProvider;
	}

	@Override
	public Airlock2FAMessage generateAirlock2FAMessage() throws Airlock2FAMessageProviderException {
		// The provided map is copied once and shared through suppliers, so the title and all items
		// are formatted against identical values.
		Map<String, Object> values = new HashMap<>(valueProvider.provideValueMap());
		String title = messageProvider.translateMessage(settings.getTitleResourceKey(), () -> values);
		List<Airlock2FAMessageItem> items = new ArrayList<>();
		// Items keep the order of the settings list; an item that resolves to empty is skipped
		// without stopping the loop.
		for (Airlock2FAInformationItemSettings item : settings.getInfoItems()) {
			resolveItem(item, values).ifPresent(items::add);
		}
		return Airlock2FAMessage.builder().type(title).items(items).build();
	}
	
	private Optional<Airlock2FAMessageItem> resolveItem(final Airlock2FAInformationItemSettings item,
			final Map<String, Object> values) throws Airlock2FAMessageProviderException {
		// The key is limited to maxKeyLength. A blank key is an error even when omitIfValueEmpty
		// is set, because that flag covers only the value.
		String key = messageProvider.translateGrowableMessage(item.getKeyResourceKey(), item.getMaxKeyLength(), () -> values);
		if (StringUtils.isBlank(key)) {
			throw Airlock2FAMessageProviderException.airlock2faMessageProviderException("Airlock 2FA message key is blank.");
		}
		String value = messageProvider.translateGrowableMessage(item.getValueResourceKey(), item.getMaxValueLength(), () -> values);
		if (StringUtils.isBlank(value)) {
			// Example: with omitIfValueEmpty true and a value that translates to "  ", this item
			// is dropped and the remaining items are still resolved.
			if (item.isOmitIfValueEmpty()) {
				return Optional.empty();
			} else {
				// The quoted key goes into the error text so the failing item can be identified.
				throw Airlock2FAMessageProviderException.airlock2faMessageProviderException(
						String.format("Airlock 2FA message value for key %s is blank.", LogUtil.quote(key)));
			}
		}
		return Optional.of(Airlock2FAMessageItem.messageItem(key, value));
	}

	@Getter
	@AllArgsConstructor
	@Builder
	public static final class GenericAirlock2FAMessageProviderSettings {
		
		/**
		 * The title resource key.
		 */
		private final String titleResourceKey;

		/**
		 * The list of information items.
		 */
		@Singular
		private final List<Airlock2FAInformationItemSettings> infoItems;

	}

	@Getter
	@AllArgsConstructor
	@Builder
	public static final class Airlock2FAInformationItemSettings {

		/**
		 * Resource keys translated into this item's label and its value text.
		 */
		private final String keyResourceKey;

		private final String valueResourceKey;

		/**
		 * If {@code true}, item will be omitted if the value is empty. If {@code false}, it will be treated as an error.
		 */
		private final boolean omitIfValueEmpty;

		/**
		 * Length limitation of message for key.
		 */
		private final int maxKeyLength;

		/**
		 * Length limitation of message for value.
		 */
		private final int maxValueLength;

	}

}
