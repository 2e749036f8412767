/*
 * Read-only view of an MtanItem for display. It exposes the item's fields except the phone number,
 * which is replaced by a masked form computed once through PhoneNumberService when the view is
 * built. The raw item stays reachable through getMtanItem.
 */
package com.taldezo.iam.common.domain.model.mtan;

import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Optional;

public final class MtanItemView {

	private final MtanItem mtanItem;

	@Nullable
	private final String maskedPhoneNumber;

	public static MtanItemView of(MtanItem mtanItem, PhoneNumberService phoneNumberService) {
		// The item is dereferenced here before the constructor's null check, so a null item fails
		// on this line.
		return new MtanItemView(mtanItem, phoneNumberService.maskPhoneNumber(mtanItem.getMobilePhoneNumber()));
	}

	private MtanItemView(MtanItem delegate, @Nullable String maskedPhoneNumber) {
		// Guava throws NullPointerException for a null delegate, so every view wraps a real item.
		this.mtanItem = Preconditions.checkNotNull(delegate);
		this.maskedPhoneNumber = maskedPhoneNumber;
	}

	/**
	 * Returns the masked number, which may be null, and never the raw one.
	 */
	public String getPhoneNumber() {
		return maskedPhoneNumber;
	}

	public String getId() {
		return mtanItem.getId();
	}

	public Boolean getSendSmsAsFlash() {
		return mtanItem.getSendSmsAsFlash();
	}

	public String getLabel() {
		return mtanItem.getLabel();
	}

	public boolean isActive() {
		return mtanItem.isActive();
	}

	public Optional<TokenUsage> getTokenUsage() {
		return mtanItem.getTokenUsage();
	}

	@SuppressFBWarnings(justification = "generated code")
	public MtanItem getMtanItem() {
		return mtanItem;
	}
}
