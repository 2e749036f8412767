package com.taldezo.iam.core.misc.util.ticket.service;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.TicketServiceException;

import java.util.Collection;

/**
 * An interface that defines behaviour for configurable elements of the MappingTicketService.
 * Such an element is used to get (calculate) the items to add to the ticket.
 */
public interface TicketElement {

    /**
     * Calculate a collection of values for the given authentee that are to be added to the ticket.
     *
     * @param authentee the authentee that serves as input for the calculation of the ticket content items.
     * @return a collection of items to add to the ticket (the collection can be empty to indicate nothing).
     * @throws TicketServiceException if an error occurs when calculating the items.
     */
    Collection<KeyMultiValue> calculateTicketContentItems(Authentee authentee) throws TicketServiceException;

    /**
     * Calculate a collection of values from the given additional value that are to be added to the ticket.
     *
     * @param additionalValues the additional values that serve as input for the calculation of the ticket content.
     * @return a collection of items to add to the ticket (the collection can be empty to indicate nothing).
     * @throws TicketServiceException if an error occurs when calculating the items.
     */
    Collection<KeyMultiValue> calculateAdditionalValueItems(Collection<KeyMultiValue> additionalValues) throws TicketServiceException;
}
