package com.m2.smartdm.utils;

/* **********************************************************************************
 * Enum :IphStatus
 * Description :Appointment status codes exchanged with the server and kept in the schedule table
 ********************************************************************************* */
public enum IphStatus {
	SENT_TO_SERVER("1"), SENT_TO_FTP("2"), SENT_VIA_EMAIL("3");

	private final String value;

	IphStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
