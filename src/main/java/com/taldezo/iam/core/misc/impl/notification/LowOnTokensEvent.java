package com.taldezo.iam.core.misc.impl.notification;

import com.taldezo.iam.core.misc.notification.NotificationEvent;

public class LowOnTokensEvent implements NotificationEvent {

	/**
	 * Description of the event source
	 */
	private String eventSource;

	/**
	 * User identifier
	 */
	private String uid;

	/**
	 * Identifier of the list to which the token belongs to
	 */
	private String listId;

	/**
	 * Unused tokens
	 */
	private int unusedTokens;

	/**
	 * Total number of tokens
	 */
	private int totalTokens;

	/**
	 * Rejects null identifiers and negative counts. An empty source string and zero counts are
	 * accepted.
	 */
	public LowOnTokensEvent(String eventSource, String uid, String listId, int unusedTokens, int totalTokens) {
		if (eventSource == null) {
			throw new IllegalArgumentException("event source null");
		}
		if (uid == null) {
			throw new IllegalArgumentException("uid null");
		}
		if (listId == null) {
			throw new IllegalArgumentException("token list id null");
		}
		if (unusedTokens < 0) {
			throw new IllegalArgumentException("number of unused tokens negative");
		}
		if (totalTokens < 0) {
			throw new IllegalArgumentException("total number of tokens negative");
		}
		this.eventSource = eventSource;
		this.uid = uid;
		this.listId = listId;
		this.unusedTokens = unusedTokens;
		this.totalTokens = totalTokens;
	}

	/**
	 * Creates the event with an empty event source.
	 */
	public LowOnTokensEvent(String uid, String listId, int unusedTokens, int totalTokens) {
		// The empty string passes the null check on eventSource, so events built this way are
		// valid but carry no source description.
		this("", uid, listId, unusedTokens, totalTokens);
	}

	/**
	 * @return description of the event source
	 */
	public String getEventSource() {
		return eventSource;

	}

	/**
	 * @return the list to which the token belongs, that got low
	 */
	public String getListId() {
		return listId;
	}

	/**
	 * @return total number of tokens
	 */
	public int getTotalTokens() {
		return totalTokens;
	}

	/**
	 * @return the uid of the owner of the token list the token belongs to
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @return number of unused tokens
	 */
	public int getUnusedTokens() {
		return unusedTokens;
	}

}
