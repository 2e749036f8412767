/*
 * Rebuilds a Ticket from plain key/value text by parsing one KeyMultiValue at a time from the
 * current position and adding each one to the ticket. The text carries no expiry, so every decoded
 * ticket expires 365 days of 24 hours after the moment it is decoded.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.NoArgsConstructor;

/** Decodes a plain-encoded ticket like "name1=value1,value2;name2=value3,value4;" 
 * <p>
 * Since no expiry date is encoded in plain-encoded tickets, the
 * decoded tickets expire after 1 year.</p>
 * 
 */
@Plugin(description = "Decodes a plain-encoded ticket like \"name1=value1,value2;name2=value3,value4;\"."
		+ "<p>Since no expiry date is encoded in plain-encoded tickets, the decoded tickets expire after 1 year.</p>")
@Builder
@NoArgsConstructor
public class PlainTicketDecoder implements TicketDecoder {

	@Override
	@SuppressFBWarnings("REC_CATCH_EXCEPTION")
	public Ticket decode(String ticketString, String urlEncodingScheme) throws TicketEncodingException {
		
		try {
			// We have no expiry date, so set the expiry one year in the future
			
			Ticket t = new Ticket(Instant.now().plus(Duration.ofDays(365)));
			
			StringBuffer cs = new StringBuffer(ticketString);
			// The loop advances by the number of characters each parse consumed, and it ends only
			// because every parse consumes at least one. An empty string skips the loop and
			// returns a ticket with no values.
			for (int pos = 0; pos < ticketString.length();) {
				KeyMultiValue kmv = KeyMultiValue.parseFromString(cs, pos, urlEncodingScheme);
				t.addKeyMultiValue(kmv);
				pos += kmv.getNoOfConsumedChars();
			}
			return t;
    		
		} catch (Exception e) {
			// Every failure leaves as this checked exception, including a null input rejected by
			// the StringBuffer constructor.
			throw new TicketEncodingException("Exception while decoding ticket", e);
    	}
	}

}
