/*
 * Holds one user's doctor, clinic and hospital ids, processing level and doctor name. Each value
 * is an empty string until it is set.
 */
package com.m2.smartdm.utils;

public class UserDetailCard {
	  

	/**
	 * Defaults to "", so a getter returns "" rather than null until its setter is called.
	 */
	private String doctorId="";
	private String clinicId="";
	private String hospitalId="";
	private String processingLevel="";
	private String doctorName="";

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getClinicId() {
		return clinicId;
	}

	public void setClinicId(String clinicId) {
		this.clinicId = clinicId;
	}

	public String getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(String hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getProcessingLevel() {
		return processingLevel;
	}

	public void setProcessingLevel(String processingLevel) {
		this.processingLevel = processingLevel;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
	
}
