/*
 * Registers Orika mappings from the generic token UI model and each of its element kinds to the
 * matching response data classes, so a facade from the same factory can turn a GenericTokenUi and
 * its elements into transfer objects. Except for text messages, every mapping copies properties by
 * matching names only. Each classMap call must end in register() to take effect.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.admin.domain.model.token.generic.BooleanInputGenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.DateTimeInputGenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUi;
import com.taldezo.iam.admin.domain.model.token.generic.StringInputGenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.StringValueGenericTokenUiElement;
import com.taldezo.iam.admin.domain.model.token.generic.TextMessageGenericTokenUiElement;
import com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic.GenericTokenUiData;
import com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic.GenericUiBooleanInputElementData;
import com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic.GenericUiDateTimeInputElementData;
import com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic.GenericUiStringInputElementData;
import com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic.GenericUiStringValueElementData;
import com.taldezo.iam.admin.infrastructure.transfer.response.ui.generic.GenericUiTextMessageElementData;
import com.taldezo.iam.common.infrastructure.mapper.ConverterId;

import ma.glasnost.orika.MapperFactory;

public final class GenericTokenUiMapper {

	public GenericTokenUiMapper(MapperFactory factory) {
		factory
				.classMap(GenericTokenUi.class, GenericTokenUiData.class)
				.byDefault()
				.register();

		factory
				.classMap(StringInputGenericTokenUiElement.class, GenericUiStringInputElementData.class)
				.byDefault()
				.register();

		factory
				.classMap(BooleanInputGenericTokenUiElement.class, GenericUiBooleanInputElementData.class)
				.byDefault()
				.register();

		factory
				.classMap(DateTimeInputGenericTokenUiElement.class, GenericUiDateTimeInputElementData.class)
				.byDefault()
				.register();

		factory
				.classMap(StringValueGenericTokenUiElement.class, GenericUiStringValueElementData.class)
				.byDefault()
				.register();

		// Text messages differ from the other elements: their type goes to messageType through the
		// converter registered under LOWERCASE_ENUM_CONVERTER's id. That converter must exist in
		// the factory's converter registry for this mapping to work. All other same-named
		// properties still map by default.
		factory
				.classMap(TextMessageGenericTokenUiElement.class, GenericUiTextMessageElementData.class)
				.byDefault()
				.fieldMap("type", "messageType")
				.converter(ConverterId.LOWERCASE_ENUM_CONVERTER.getId())
				.add()
				.register();
	}
}
