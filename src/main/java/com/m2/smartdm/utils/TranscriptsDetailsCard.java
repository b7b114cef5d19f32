/*
 * Holds one transcript's string fields, each starting as the empty string rather than null. clear
 * resets all twelve fields to "" so the same card can be refilled for each entry. copy builds a
 * separate card with the same values, so a snapshot can be taken before the card is cleared and
 * refilled.
 */
package com.m2.smartdm.utils;

/* **********************************************************************************
 * Class :TranscriptsDetailsCard
 * Description :Holds the details of a single transcript
 ********************************************************************************* */
public class TranscriptsDetailsCard {
	  


	/**
	 * Every field starts as "", so a getter returns null only after a setter was given null.
	 */
	private String AUDIOFILENAME="" ;
	private String AUDIOURL ="";
	private String DATEOFSERVICE ="";
	private String DICTATIONDATE ="";
	private String DOCFILENAME ="";
	private String DOCID ="";
	private String DOCTORID ="";
	private String DOCURL ="";
	private String MRN ="";
	private String PATIENTGENDER ="";
	private String PATINETNAME ="";
	private String ESignReject = "" ;

	/** Empties every value, for the next entry of a reply. */
	public void clear() {
		// A chained assignment gives each field the same "" literal, which returns the card to its
		// freshly created state.
		AUDIOFILENAME = AUDIOURL = DATEOFSERVICE = DICTATIONDATE = DOCFILENAME = DOCID = DOCTORID = "";
		DOCURL = MRN = PATIENTGENDER = PATINETNAME = ESignReject = "";
	}

	/**
	 * Copies every one of the twelve fields through its getter and setter. Strings are immutable,
	 * so later setter calls or a clear on either card leave the other card unchanged.
	 */
	public TranscriptsDetailsCard copy() {
		TranscriptsDetailsCard newDetailCard = new TranscriptsDetailsCard();

		newDetailCard.setAUDIOFILENAME(this.getAUDIOFILENAME());
		newDetailCard.setAUDIOURL(this.getAUDIOURL());
		newDetailCard.setDATEOFSERVICE(this.getDATEOFSERVICE());
		newDetailCard.setDICTATIONDATE(this.getDICTATIONDATE());
		newDetailCard.setDOCFILENAME(this.getDOCFILENAME());
		newDetailCard.setDOCID(this.getDOCID());
		newDetailCard.setDOCTORID(this.getDOCTORID());
		newDetailCard.setDOCURL(this.getDOCURL());
		newDetailCard.setMRN(this.getMRN());
		newDetailCard.setPATIENTGENDER(this.getPATIENTGENDER());
		newDetailCard.setPATINETNAME(this.getPATINETNAME());
		newDetailCard.setESignReject(this.getESignReject());
		return newDetailCard;
	}

	public String getESignReject() {
		return ESignReject;
	}

	/**
	 * Unlike the other setters, this one assigns the field without "this.", because its parameter
	 * has a different name.
	 */
	public void setESignReject(String eSignReject) {
		ESignReject = eSignReject;
	}

	public String getAUDIOFILENAME() {
		return AUDIOFILENAME;
	}

	public void setAUDIOFILENAME(String  value) {
		this.AUDIOFILENAME = value;
	}

	public String getAUDIOURL() {
		return AUDIOURL;
	}

	public void setAUDIOURL(String  value) {
		this.AUDIOURL = value;
	}

	public String getDATEOFSERVICE() {
		return DATEOFSERVICE;
	}

	public void setDATEOFSERVICE(String  value) {
		this.DATEOFSERVICE = value;
	}

	public String getDICTATIONDATE() {
		return DICTATIONDATE;
	}

	public void setDICTATIONDATE(String  value) {
		this.DICTATIONDATE = value;
	}

	public String getDOCFILENAME() {
		return DOCFILENAME;
	}

	public void setDOCFILENAME(String  value) {
		this.DOCFILENAME = value;
	}

	public String getDOCID() {
		return DOCID;
	}

	public void setDOCID(String  value) {
		this.DOCID = value;
	}


	public String getDOCTORID() {
		return DOCTORID;
	}

	public void setDOCTORID(String  value) {
		this.DOCTORID = value;
	}

	public String getDOCURL() {
		return DOCURL;
	}

	public void setDOCURL(String  value) {
		this.DOCURL = value;
	}

	public String getMRN() {
		return MRN;
	}

	public void setMRN(String  value) {
		this.MRN = value;
	}

	public String getPATIENTGENDER() {
		return PATIENTGENDER;
	}

	public void setPATIENTGENDER(String  value) {
		this.PATIENTGENDER = value;
	}

	public String getPATINETNAME() {
		return PATINETNAME;
	}

	public void setPATINETNAME(String  value) {
		this.PATINETNAME = value;
	}



}
