/*
 * Maps MatrixCards to MatrixCardOrderData only through a custom mapper, with no mapping by name,
 * so just the order's author and date reach the response.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.admin.domain.model.token.matrixcard.MatrixCards;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MatrixCardOrderData;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;

public class MatrixCardMapper {

	public MatrixCardMapper(MapperFactory factory) {
		factory
			.classMap(MatrixCards.class, MatrixCardOrderData.class)
			.customize(new MatrixCardsMapper())
			.register();
	}

	private static final class MatrixCardsMapper extends CustomMapper<MatrixCards, MatrixCardOrderData> {

		@Override
		public void mapAtoB(MatrixCards matrixCards, MatrixCardOrderData matrixCardOrderData,
				MappingContext context) {
			// The order is read with get(), so the mapping assumes an order is present.
			matrixCardOrderData.setBy(matrixCards.getOrder().get().getBy());
			matrixCardOrderData.setDate(matrixCards.getOrder().get().getDate());
		}
	}
}
