package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;

import org.apache.commons.lang3.Validate;

/**
 * Keeps a list of (user id, timeslot, otp) entries of consumed timeslots.
 * The size of the list is bounded.
 */
public class ConsumedTimestampsList implements IConsumedOtp {

	/**
	 * Default maximum number of entries in the list. Once the list is full,
	 * a clean up removes deleted, duplicated and, if still needed, the oldest entries.
	 */
    public static final int DEFAULT_MAX_SIZE = 10000;

    /**
     * Used both as the digit radix and as the maximum number of characters toInt reads.
     */
    private static final int OTP_RADIX = 10;

    private static final boolean DEBUG_MODE = false;

    private static final ELogger LOG = ELoggerFactory.getLogger(ConsumedTimestampsList.class);

    /**
     * Head of a singly linked list kept in descending timeslot order, newest first. listSize
     * counts every linked element, including ones marked deleted that cleanUp has not yet
     * unlinked.
     */
    private ListElement firstElement;
    private int listSize;

    private final int maxSize;

    public ConsumedTimestampsList(int list_size) {
        maxSize = list_size;
	}

	public ConsumedTimestampsList() {
		this(DEFAULT_MAX_SIZE);
	}

	/**
	 * Check whether the timeslot for a user is more recent than the last
	 * consumed one. If not, it means that the timeslot was already used and a
	 * replay attack must be prevented - so such a verification attempt is
	 * rejected, unless the secret of the user was renewed in the meantime.
     */
    @Override
    public boolean ensureFreshness(String userId, long timeslot, String otp, Mac mac, long offset) {
        // Parsed before taking the lock. The stored int is compared later to detect a renewed
        // secret.
        int otpAsInteger = toInt(otp);
		synchronized (this) {
			// The result is either this user's entry or only an insertion predecessor, so the
			// userId check below tells the two apart.
			ListElement consumedTimeslot = findElementUntil(userId, timeslot);
			if (consumedTimeslot != null && userId.equals(consumedTimeslot.getUserId())) {
				// A slot at or before the consumed one is a replay unless the secret changed.
				if (consumedTimeslot.timeslot >= timeslot) {
                    if (checkIfSecretWasRenewed(otp, timeslot, consumedTimeslot, mac)) {
                        if (LOG.isDebugEnabled()) {
							LOG.debug("The timeslot was consumed, but the secret was resetted. userId='" + userId);
                        }
						// Marking it deleted makes the next search skip this entry, so the
						// recursive call meets an older entry of the user or saves the new slot.
						consumedTimeslot.setDeleted(); // mark the consumed element as deleted - we search again
                        return ensureFreshness(userId, timeslot, otp, mac, offset); // check again and either save new timestamp
					}

					if (LOG.isDebugEnabled()) {
						LOG.debug("The timeslot is already consumed. " + "userId='" + userId + "', timeslot='"
								+ timeslot + "'. Wait for '" + (consumedTimeslot.timeslot - timeslot + 1)
								+ "' timeslots.");
					}

					return false;
				}
			}
			// An older entry of the same user may remain further down; cleanUp later keeps only
			// the newest one per user.
			save(new ListElement(userId, timeslot, otpAsInteger), consumedTimeslot);
			return true;
		}
	}

	private boolean checkIfSecretWasRenewed(String otp, long timeslot, ListElement consumedTimeslot, Mac currentMac) {
		// The same secret and slot always give the same code, so a different code here means a new
		// secret.
		if (consumedTimeslot.timeslot == timeslot) {
			// the otp should be the same if the secret is still used
            return consumedTimeslot.otp != toInt(otp);
		} else {
			// Without the current MAC the consumed slot cannot be recomputed, so the attempt stays
			// rejected.
			if (currentMac == null) {
				// cannot check if it was resetted
				return false;
			}
			try {
				int mobileOtpLen = otp.length();
				// Recomputes the code of the consumed slot with the current secret, truncated to
				// the length of the entered OTP. A mismatch with the stored value means the secret
				// was replaced.
				String consumedTimestampsOtpCurrentSecret = OathOtpUtilities
						.truncate(mobileOtpLen,
								OathOtpUtilities.calculateFullCode(currentMac, consumedTimeslot.timeslot));
				return toInt(consumedTimestampsOtpCurrentSecret) != consumedTimeslot.otp;

			} catch (TokenVerifierException e) {
				LOG.debug("Could not verify if the secret was resetted.");
				return false;
			}
		}
	}

    /**
     * Null gives 0, and only the first ten characters are read. Leading zeros vanish, so "012345"
     * and "12345" map to the same value. Ten digits can exceed the int range and wrap.
     */
    static int toInt(String otp) {
        if(otp == null) {
            return 0;
        }
        int representation = 0;
        for (int i = 0; i < OTP_RADIX && i < otp.length(); i++) {
            representation = representation * OTP_RADIX + Character.digit(otp.charAt(i), OTP_RADIX);
        }
        return representation;
    }

    private synchronized void save(ListElement newElement, ListElement previous) {
        checkConsitency(" before save ");
 
        // previous is null when the list is empty or its head is older than the new slot and
        // belongs to another user.
        if (previous == null) {
            // no predecessor found: the new element goes to the head of the list,
            // unless the first element in the list is at least as recent as the new element
            if (firstElement != null && firstElement.timeslot >= newElement.timeslot) {
                previous = firstElement;
            } else {
				newElement.next = firstElement;
				firstElement = newElement;
			}
		}
        if (previous != null) {
            // the list is not empty and the new element
            // has to be inserted somewhere after this element
            if (previous.isDeleted()) {
                // A deleted predecessor may already be unlinked, so the search restarts from the
                // head.
                previous = firstElement;
            }
            // The given element is older than the new one when it is the user's own earlier entry.
            // The new element must go before it, so it becomes the head or the search restarts
            // there.
            if (previous.timeslot < newElement.timeslot) {
                // the new element is more recent than the previous one
                // => if it is also more recent than the first one, it should be on head of the list
                if (firstElement.timeslot < newElement.timeslot) {
                    newElement.next = firstElement;
                    firstElement = newElement;
                    incrementListSize();

                    checkConsitency(" after save at head. ");
                    if (getListSize() >= maxSize) {
                        cleanUp();
                    }
                    return;
                }
                previous = firstElement;
            }

            // Skips every element at least as recent, so equal timeslots keep insertion order and
            // the list stays descending.
            while (previous.next != null && newElement.timeslot <= previous.next.timeslot) {
                previous = previous.next;
            }

            newElement.next = previous.next;
			previous.next = newElement;
		}
        incrementListSize();
        checkConsitency(" after save ");
        // Reaching maxSize triggers cleanUp; with the default 10000 that happens when the 10000th
        // element is added.
        if (getListSize() >= maxSize) {
            cleanUp();
        }
	}

	/**
	 * Returns the value before the increment; callers ignore it.
	 */
	private synchronized int incrementListSize() {
		return listSize++;
	}

	private synchronized int decrementListSize() {
		return listSize--;
	}

	/**
	 * use this to get a consistent value of this.listSize.
	 *
	 * @return {@link #listSize}
	 */
	private synchronized int getListSize() {
		return listSize;
	}

    private synchronized void checkConsitency(String additionalMessage) {
	}

	/**
	 * Test-only check of the invariants: size within maxSize, no element reached twice, descending
	 * timeslots, and listSize equal to the counted elements.
	 */
	synchronized void checkConsitencyFromTest(String additionalMessage) { // NOSONAR java:S3776 This is test oriented so it is fine if it is complicated
		// check maxSize that we did not make a bug during allocation
		Validate.isTrue(maxSize >= getListSize(), "maxSize < listSize " + additionalMessage + toString());

		int countedListSize = 0;
		int deletedElems = 0;
		Set<ListElement> set = new HashSet<>();
		ListElement current = firstElement;
		while (current != null) {
			if (!set.add(current)) {
				//on re-use this might happen
				throw new IllegalArgumentException("duplicated element " + current.userId);
			}
			if (current.next != null) {
				Validate.isTrue(current.timeslot >= current.next.timeslot,
						"list order at element " + countedListSize + "+1. " + additionalMessage + " deleted="
								+ deletedElems + " " + toString());
			}
			if (current.isDeleted()) {
				deletedElems++;
			}
			countedListSize++;
			current = current.next;
		}
		Validate.isTrue(countedListSize == getListSize(), //
				"this.listSize != countedListSize == " + countedListSize + additionalMessage //
						+ " deleted=" + deletedElems + " " + toString());
	}

    /**
     * Walks from the newest element. Stops at the first element of userId, or at the first element
     * older than nowUsedTimeslot and returns its predecessor, which is null if that element is the
     * head. Deleted elements have no user id and are passed over like other users.
     */
    private synchronized ListElement findElementUntil(String userId, long nowUsedTimeslot) {
		if (firstElement == null) {
			return null;
		}
		ListElement current = firstElement;
		ListElement previous = null;
		while (!userId.equals(current.getUserId())) {
            if (current.timeslot < nowUsedTimeslot) {
				//the searched record has not been used yet - no record for current `userId`
				return previous;
			} // else current.timeslot >= nowUsedTimeslot
			//check next
			previous = current;
			current = current.next;
			// End of the list reached: the last element becomes the insertion point.
			if (current == null) {
				return previous;
			}
		}
		// found it
		return current;
	}

    /**
     * Drops deleted elements and all but the newest entry of each user. If more than
     * getOverloadSize() elements remain, keeps only the newest maxSize / 2 + 1.
     */
    private synchronized void cleanUp() {    // NOSONAR complexity
        int listSizeBefore = getListSize();
        // each userId must appear only once, once it appears,
        // delete all upcoming elements with equal userId
        Set<String> userIds = new HashSet<>(maxSize / 20); // there cannot be more users in the list as the max list length
        ListElement current = firstElement;
        ListElement previous = null;

        // elementAtHalfOfTheList is the element which will be the last in the list, if our list remains over its max size
        // the second part of list is cut off, not the first part, since the first part contains the newest element

        ListElement elementAtHalfOfTheList = null; // outside of the list for the moment
        int i = 0;
        while (current != null) {
            if (current.isDeleted() || userIds.contains(current.getUserId())) {
                if (previous == null) {
                    firstElement = current.next;
                    current.setDeleted();
                    decrementListSize();
                } else {
                    removeNextElement(previous);
                }
            } else {
                // i only advances until the half element is found, so it ends at maxSize / 2 + 1,
                // e.g. 5001 for maxSize 10000. That becomes listSize after a cut.
                if (elementAtHalfOfTheList == null && i++ >= maxSize / 2) {
					elementAtHalfOfTheList = current;
				}

				userIds.add(current.getUserId());
				previous = current;
			}
			current = current.next;
		}

        // Cuts only when still above 90 percent; with maxSize 10000 that means more than 9000
        // elements left.
        if (getListSize() > getOverloadSize()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "Clean up could not bring consumed timestamp list size < " + getOverloadSize() + " therefore we cut off the 2nd part of the list.");
            }
            // Only the first cut element is marked deleted; the rest become unreachable.
            elementAtHalfOfTheList.next.setDeleted();
            elementAtHalfOfTheList.next = null;
            listSize = i;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Clean up successful: " + (listSizeBefore - getListSize()) + " elements removed. New size="
                    + getListSize());
        }
    }

    int getOverloadSize() {
        // E.g. 10000 * 9 / 10 = 9000.
        return maxSize * 9 / 10;
    }

	/**
	 * @return the deleted element, which has been the `next`
	 */
	private synchronized ListElement removeNextElement(ListElement previous) {
		checkConsitency(" before removing ");
		// previous must be non-null. The removed element is marked deleted, so any remaining
		// reference to it is skipped.
		ListElement removable = previous.next;
		if (removable != null) {
			previous.next = removable.next; // remove
			removable.setDeleted();
			decrementListSize();
		}

		checkConsitency(" after removing ");
		return removable;
	}
	@Override
	public synchronized String toString() {
        StringBuilder sb = new StringBuilder(maxSize);
        sb.append("ConsumedTimestampList len=").append(getListSize()).append(" of max=").append(maxSize).append(". [");
		ListElement current = firstElement;
		while (current != null) {
			sb.append(current.userId).append('-').append(current.timeslot).append(", ");
			current = current.next;
		}
		sb.append(']');
		return sb.toString();
    }

    /**
     * userId is not final because setting it to null marks deletion.
     */
    private static class ListElement {
        private String userId;
        private final long timeslot;
        private final int otp;
        private ListElement next;

        public ListElement(String userId, long timeslot, int otp) {
			if (userId == null) {
				throw new IllegalArgumentException("UserId must have a value, 'null' is not allowed.");
			}
			this.userId = userId;
			this.timeslot = timeslot;
			this.otp = otp;
		}

		public void setDeleted() {
			userId = null;
		}

		public boolean isDeleted() {
			return userId == null;
		}

		public String getUserId() {
			return userId;
		}
	}

	int getCurrentLength() {
		return getListSize();
	}
}
