/*
 * Plain mutable holder for one dictation row: identity, audio file details, sending state, patient
 * details and its link to a schedule entry, with one getter and one setter per field and no
 * checks. Numeric fields start at 0 and text fields at the empty string, except tat, which starts
 * as "24". Flags such as active and fromSchedule are stored as int values rather than booleans.
 */
package com.m2.smartdm.utils;

/* **********************************************************************************
 * Class :DictationCard
 * Description :Holds one row of the dictations table
 ********************************************************************************* */
public class DictationCard {

	private int dictationID = 0;
	private String accountNo = "";
	private String audioFileName = "";
	private String dictationDate = "";
	private String dod = "";
	private String sentDate = "";
	/**
	 * Holds an int code; the appointments test compares it with DictationStatus values, e.g.
	 * SENT_TO_SERVER, which is 5.
	 */
	private int status = 0;
	private String duration = "";
	/**
	 * A long, so a size above the int range of about 2 GB still fits.
	 */
	private long fileSize = 0;
	private int active = 0;
	/**
	 * An int flag rather than a boolean; the appointments test expects 1 for a dictation started
	 * from a schedule entry.
	 */
	private int fromSchedule = 0;
	/**
	 * Ties the dictation to an appointment; the appointments test expects the tapped entry's id
	 * here, e.g. "U101".
	 */
	private String scheduleId = "";
	private int sequenceNo = 0;
	private String xmlString = "";
	private String mdy = "";
	private String hms = "";
	private String patientName = "";
	private String dob = "";
	private String mrn = "";
	private int template = 0;
	/**
	 * Defaults to "24" instead of "", so a card that is never given a turnaround still carries
	 * one.
	 */
	private String tat = "24";
	private String visitNo = "";
	private String location = "";
	private String dos = "";
	/**
	 * Another int flag; nothing here restricts it to 0 or 1.
	 */
	private int stat = 0;
	private String gender = "";
	private int sendPriority = 0;

	public int getDictationID() {
		return dictationID;
	}

	public void setDictationID(int dictationID) {
		this.dictationID = dictationID;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getAudioFileName() {
		return audioFileName;
	}

	public void setAudioFileName(String audioFileName) {
		this.audioFileName = audioFileName;
	}

	public String getDictationDate() {
		return dictationDate;
	}

	public void setDictationDate(String dictationDate) {
		this.dictationDate = dictationDate;
	}

	public String getDod() {
		return dod;
	}

	public void setDod(String dod) {
		this.dod = dod;
	}

	public String getSentDate() {
		return sentDate;
	}

	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Despite the is- prefix this returns the stored int, not a boolean, so callers compare it
	 * with a number.
	 */
	public int isActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	/**
	 * Like isActive, returns the raw int flag, e.g. 1 for a dictation from the schedule.
	 */
	public int isFromSchedule() {
		return fromSchedule;
	}

	public void setFromSchedule(int fromSchedule) {
		this.fromSchedule = fromSchedule;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public int getSequenceNo() {
		return sequenceNo;
	}

	public void setSequenceNo(int sequenceNo) {
		this.sequenceNo = sequenceNo;
	}

	public String getXmlString() {
		return xmlString;
	}

	public void setXmlString(String xmlString) {
		this.xmlString = xmlString;
	}

	public String getMdy() {
		return mdy;
	}

	public void setMdy(String mdy) {
		this.mdy = mdy;
	}

	public String getHms() {
		return hms;
	}

	public void setHms(String hms) {
		this.hms = hms;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public String getMrn() {
		return mrn;
	}

	public void setMrn(String mrn) {
		this.mrn = mrn;
	}

	public int getTemplate() {
		return template;
	}

	public void setTemplate(int template) {
		this.template = template;
	}

	public String getTat() {
		return tat;
	}

	public void setTat(String tat) {
		this.tat = tat;
	}

	public String getVisitNo() {
		return visitNo;
	}

	public void setVisitNo(String visitNo) {
		this.visitNo = visitNo;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDos() {
		return dos;
	}

	public void setDos(String dos) {
		this.dos = dos;
	}

	public int getStat() {
		return stat;
	}

	public void setStat(int stat) {
		this.stat = stat;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getSendPriority() {
		return sendPriority;
	}

	/**
	 * No range is enforced; any int passed in is stored.
	 */
	public void setSendPriority(int sendPriority) {
		this.sendPriority = sendPriority;
	}

}
