package com.m2.smartdm.settings;

/* **********************************************************************************
 * Class :PreferenceObjects
 * Description :One row of the preferences list
 ********************************************************************************* */
public class PreferenceObjects {

	private String title;

	public PreferenceObjects(String title) {
		this.title = title;
	}
}
