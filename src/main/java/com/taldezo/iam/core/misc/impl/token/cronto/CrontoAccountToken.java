package com.taldezo.iam.core.misc.impl.token.cronto;

/**
 * CrontoAccountTokens represent individual Cronto accounts for a particular user. All functionality is contained in the
 * {@link CrontoToken}, hence this interface is empty and just used for discriminating the {@link CrontoToken
 * CrontoTokens}.
 */
@SuppressWarnings( "PMD.ServiceOrDaoClassShouldEndWithImplRule" )
public interface CrontoAccountToken extends CrontoToken
{
}
