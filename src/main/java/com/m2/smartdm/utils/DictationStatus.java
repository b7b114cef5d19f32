package com.m2.smartdm.utils;

/* **********************************************************************************
 * Enum :DictationStatus
 * Description :Status codes of a dictation row, as stored in the status column
 ********************************************************************************* */
public enum DictationStatus {
	NEW(1), EDIT(2), DRAFT(3), SENT_VIA_EMAIL(4), SENT_TO_SERVER(5), SENT_TO_FTP(6), SENDING_TO_SERVER(7), SENDING_TO_FTP(8),
	FAILED_TO_SEND(9), FAILED_TO_SEND_FTP(10), RESENDING_TO_SERVER(11), RESENDING_TO_FTP(12), FAILED_TO_RESEND(13),
	FAILED_TO_RESEND_FTP(14);

	private final int value;

	DictationStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
