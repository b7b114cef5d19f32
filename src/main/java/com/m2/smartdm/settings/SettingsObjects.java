/*
 * Value for one settings row, built by its constructor from an id, a title and an arrowId; nothing
 * changes them afterwards, and of the three only arrowId can be read back.
 */
package com.m2.smartdm.settings;

/* **********************************************************************************
 * Class :SettingsObjects
 * Description :One row of the settings list
 ********************************************************************************* */
public class SettingsObjects {

	private int id;
	private String title;
	private int arrowId;

	public SettingsObjects(int id, String title, int arrowId) {
		this.id = id;
		this.title = title;
		this.arrowId = arrowId;
	}

	public int getArrowId() {
		return arrowId;
	}
}
