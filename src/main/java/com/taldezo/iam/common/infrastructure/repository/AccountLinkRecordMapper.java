/*
 * Copies the six columns of an ACCOUNT_LINK record into the AccountLinkData model. The persister
 * keeps one instance and uses it as a jOOQ RecordMapper for single rows and whole results.
 */
package com.taldezo.iam.common.infrastructure.repository;

import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.AccountLinkRecord;

import java.time.LocalDateTime;

import org.jooq.RecordMapper;

final class AccountLinkRecordMapper implements RecordMapper<AccountLinkRecord, AccountLinkData> {

    @Override
    public AccountLinkData map(AccountLinkRecord record) {
        int linkId = record.getLinkId();
        String username = record.getUsername();
        String providerId = record.getProviderId();
        String accountSub = record.getAccountSub();
        String accountInfo = record.getAccountInfo();
        LocalDateTime establishedAt = record.getEstablishedAt();
        // The factory receives the values positionally, so their order here must match its
        // parameter list.
        return AccountLinkData.accountLinkData(linkId, username, providerId, accountSub, accountInfo, establishedAt);
    }
}
