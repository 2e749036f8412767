package com.taldezo.iam.core.misc.impl.token.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * CrontoLetterTokens represent individual print-outs of Cronto activation letters for a particular user and platform.
 */
@SuppressWarnings( "PMD.ServiceOrDaoClassShouldEndWithImplRule" )
public interface CrontoLetterToken extends CrontoToken
{
     /**
      * @return the (optional) {@link CrontoHandler.PlatformType platform types} for which this activation letter is
      *         valid or allowed
      */
     Set<CrontoHandler.PlatformType> getAllowedPlatforms ();

     /**
      * @return the number of allowed activations with this activation letter
      */
     Optional<Integer> getNumAllowedActivations ();

     /**
      * @param numAllowedActivations
      *     the new number of allowed activations
      */
     void setNumAllowedActivations ( int numAllowedActivations );

     /**
      * @param allowedPlatforms
      *     the new set of allowed platform types
      */
     void setAllowedPlatforms ( Set<CrontoHandler.PlatformType> allowedPlatforms );

     /**
      * @return the set of options that were used to print this document.
      */
     Set<String> getPrintingOptions ();

     /**
      * @param printingOptions
      *     the printing options
      */
     void setPrintingOptions ( Set<String> printingOptions );

     /**
      * @return the optional last printing date.
      */
     Optional<Date> getLastPrintingDate ();

     /**
      * Updates the last printing date.
      */
     void updatePrintingDate ();
}
