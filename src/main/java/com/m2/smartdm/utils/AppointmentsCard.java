/*
 * Mutable holder for the thirteen text fields of one schedule appointment, each starting as the
 * empty string. A reader of a reply can fill one card through the setters, keep a copy() of it,
 * then clear() the same card and fill it again for the next entry. Because copy() builds a new
 * card, later clear() or setter calls on the reused card leave the kept copies unchanged.
 */
package com.m2.smartdm.utils;

/* **********************************************************************************
 * Class :AppointmentsCard
 * Description :Holds one appointment of the physician schedule
 ********************************************************************************* */
public class AppointmentsCard {

	/**
	 * Every field starts as "" rather than null, so the getters of an unfilled card return empty
	 * text; a setter given null stores null, and clear() turns it back into "".
	 */
	private String patientVisitNo = "";
	private String patientMrnNo = "";
	private String patientLastName = "";
	private String patientFirstName = "";
	private String patientDob = "";
	private String patientGender = "";
	private String patientSsn = "";
	private String patientReferringPhysician = "";
	private String patientAccountNo = "";
	private String patientAdmitDateTime = "";
	private String patientLocation = "";
	private String patientIphStatus = "";
	private String patientUniqueId = "";

	/** Empties every value, for the next entry of a reply. */
	public void clear() {
		// Each chained line assigns "" to every field it lists; the three lines together cover all
		// thirteen fields, the same set that copy() transfers.
		patientVisitNo = patientMrnNo = patientLastName = patientFirstName = patientDob = patientGender = "";
		patientSsn = patientReferringPhysician = patientAccountNo = patientAdmitDateTime = patientLocation = "";
		patientIphStatus = patientUniqueId = "";
	}

	/**
	 * Returns an independent card with the same values.
	 */
	public AppointmentsCard copy() {
		// Strings are immutable, so copying the references is enough to make the new card
		// independent. A field added to the class must be added here and in clear() too, or kept
		// copies would lose it and reused cards would carry it over into the next entry.
		AppointmentsCard newCard = new AppointmentsCard();
		newCard.patientVisitNo = this.patientVisitNo;
		newCard.patientMrnNo = this.patientMrnNo;
		newCard.patientLastName = this.patientLastName;
		newCard.patientFirstName = this.patientFirstName;
		newCard.patientDob = this.patientDob;
		newCard.patientGender = this.patientGender;
		newCard.patientSsn = this.patientSsn;
		newCard.patientReferringPhysician = this.patientReferringPhysician;
		newCard.patientAccountNo = this.patientAccountNo;
		newCard.patientAdmitDateTime = this.patientAdmitDateTime;
		newCard.patientLocation = this.patientLocation;
		newCard.patientIphStatus = this.patientIphStatus;
		newCard.patientUniqueId = this.patientUniqueId;
		return newCard;
	}

	public String getPatientVisitNo() {
		return patientVisitNo;
	}

	public void setPatientVisitNo(String patientVisitNo) {
		this.patientVisitNo = patientVisitNo;
	}

	public String getPatientMrnNo() {
		return patientMrnNo;
	}

	public void setPatientMrnNo(String patientMrnNo) {
		this.patientMrnNo = patientMrnNo;
	}

	public String getPatientLastName() {
		return patientLastName;
	}

	public void setPatientLastName(String patientLastName) {
		this.patientLastName = patientLastName;
	}

	public String getPatientFirstName() {
		return patientFirstName;
	}

	public void setPatientFirstName(String patientFirstName) {
		this.patientFirstName = patientFirstName;
	}

	public String getPatientDob() {
		return patientDob;
	}

	public void setPatientDob(String patientDob) {
		this.patientDob = patientDob;
	}

	public String getPatientGender() {
		return patientGender;
	}

	public void setPatientGender(String patientGender) {
		this.patientGender = patientGender;
	}

	public String getPatientSsn() {
		return patientSsn;
	}

	public void setPatientSsn(String patientSsn) {
		this.patientSsn = patientSsn;
	}

	public String getPatientReferringPhysician() {
		return patientReferringPhysician;
	}

	public void setPatientReferringPhysician(String patientReferringPhysician) {
		this.patientReferringPhysician = patientReferringPhysician;
	}

	public String getPatientAccountNo() {
		return patientAccountNo;
	}

	public void setPatientAccountNo(String patientAccountNo) {
		this.patientAccountNo = patientAccountNo;
	}

	/**
	 * Kept as text exactly as set; no date format is checked or parsed here.
	 */
	public String getPatientAdmitDateTime() {
		return patientAdmitDateTime;
	}

	public void setPatientAdmitDateTime(String patientAdmitDateTime) {
		this.patientAdmitDateTime = patientAdmitDateTime;
	}

	public String getPatientLocation() {
		return patientLocation;
	}

	public void setPatientLocation(String patientLocation) {
		this.patientLocation = patientLocation;
	}

	public String getPatientIphStatus() {
		return patientIphStatus;
	}

	public void setPatientIphStatus(String patientIphStatus) {
		this.patientIphStatus = patientIphStatus;
	}

	/**
	 * A plain string like the other fields; nothing here checks that it is unique or non-empty.
	 */
	public String getPatientUniqueId() {
		return patientUniqueId;
	}

	public void setPatientUniqueId(String patientUniqueId) {
		this.patientUniqueId = patientUniqueId;
	}

}
