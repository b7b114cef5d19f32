/*
 * Mutable holder for one template: an int id and four text values, which start at 0 and "". Like
 * AppointmentsCard, it offers clear() to reset a card for the next entry and copy() to keep a
 * separate snapshot.
 */
package com.m2.smartdm.utils;

/* **********************************************************************************
 * Class :TemplateCard
 * Description :Holds one worktype template of the user
 ********************************************************************************* */
public class TemplateCard {

	private int templateId = 0;
	private String templateName = "";
	private String externalId = "";
	private String turnaround = "";
	private String subGroupId = "";

	/** Empties every value, for the next entry of a reply. */
	public void clear() {
		// Resets templateId to 0 and the four strings to "", the same values as the field
		// initializers, so a cleared card matches a new one.
		templateId = 0;
		templateName = externalId = turnaround = subGroupId = "";
	}

	/**
	 * Returns an independent card with the same values.
	 */
	public TemplateCard copy() {
		// Copies all five fields; a field added to the class must be copied here and reset in
		// clear(), or snapshots would drop it.
		TemplateCard newCard = new TemplateCard();
		newCard.templateId = this.templateId;
		newCard.templateName = this.templateName;
		newCard.externalId = this.externalId;
		newCard.turnaround = this.turnaround;
		newCard.subGroupId = this.subGroupId;
		return newCard;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getTurnaround() {
		return turnaround;
	}

	public void setTurnaround(String turnaround) {
		this.turnaround = turnaround;
	}

	public String getSubGroupId() {
		return subGroupId;
	}

	public void setSubGroupId(String subGroupId) {
		this.subGroupId = subGroupId;
	}

}
