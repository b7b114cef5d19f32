/*
 * Builds login replies as XML strings, hands each one to the CheckLogInAuthentication constructor
 * and checks what its getters return: the status and message, the doctor's record, the templates,
 * the transcripts and the physician's schedule. One test reads a full reply. One checks that an
 * element missing from a repeated entry reads as an empty string rather than the previous entry's
 * value. One checks that a reply without schedule entries gives an empty list.
 */
package com.m2.smartdm.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m2.smartdm.utils.AppointmentsCard;
import com.m2.smartdm.utils.TemplateCard;
import com.m2.smartdm.utils.UserDetailCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckLogInAuthenticationTest {

	/**
	 * Shared start of a reply: a status node, one doctor record and two template nodes. ROOTNODE
	 * is left open so each test can append its own schedule entries and the closing tag.
	 */
	private static final String LOGIN_REPLY = "<ROOTNODE><AUTHENTICATIONNODE><AUTHENTICATIONSTATUS>1</AUTHENTICATIONSTATUS>"
			+ "<STATUSMESSAGE>User Details Downloaded</STATUSMESSAGE></AUTHENTICATIONNODE>"
			+ "<RECORDNODE><VSDOCTORID>D17</VSDOCTORID><CLINICID>C2</CLINICID><HOSPITALID>H9</HOSPITALID>"
			+ "<PROCESSINGLEVEL>3</PROCESSINGLEVEL><DOCTORNAME>Dr. Grey</DOCTORNAME></RECORDNODE>"
			+ "<TEMPLATENODE><TEMPLATEID>11</TEMPLATEID><TEMPLATENAME>Consult</TEMPLATENAME><EXTERNALID>E11</EXTERNALID>"
			+ "<TURNAROUND>1440</TURNAROUND><SUBGROUPID>S1</SUBGROUPID></TEMPLATENODE>"
			+ "<TEMPLATENODE><TEMPLATEID>12</TEMPLATEID><TEMPLATENAME>Discharge</TEMPLATENAME><EXTERNALID>E12</EXTERNALID>"
			+ "<TURNAROUND>120</TURNAROUND><SUBGROUPID>S2</SUBGROUPID></TEMPLATENODE>";

	@Test
	public void readsStatusUserTemplatesAndSchedule() {
		// Two schedule entries follow. The second has no PATIENTVISITNO, and neither entry carries
		// a date of birth.
		CheckLogInAuthentication reply = new CheckLogInAuthentication(LOGIN_REPLY
				+ "<Schedule><PATIENTVISITNO>V1</PATIENTVISITNO><MRNO>M1</MRNO><PATIENTLASTNAME>Doe</PATIENTLASTNAME>"
				+ "<PATIENTFIRSTNAME>Jane</PATIENTFIRSTNAME><SEX>F</SEX><ADMITDATETIME>03/15/2026</ADMITDATETIME>"
				+ "<IPHSTATUS>0</IPHSTATUS><UNIQUEID>U1</UNIQUEID></Schedule>"
				+ "<Schedule><MRNO>M2</MRNO><PATIENTLASTNAME>NoVisit</PATIENTLASTNAME></Schedule></ROOTNODE>");

		assertEquals("1", reply.GET_AUTHENTICATIONSTATUS());
		assertEquals("User Details Downloaded", reply.GET_AUTHENTICATIONSTATUS_MESSAGE());
		UserDetailCard user = reply.GET_USERDETAILS();
		assertEquals("D17", user.getDoctorId());
		assertEquals("Dr. Grey", user.getDoctorName());
		List<TemplateCard> templates = reply.getTemplateDetails();
		assertEquals(2, templates.size());
		// TEMPLATEID comes back as the number 11, while TURNAROUND below stays the text "120".
		assertEquals(11, templates.get(0).getTemplateId());
		assertEquals("Discharge", templates.get(1).getTemplateName());
		assertEquals("120", templates.get(1).getTurnaround());
		// a schedule entry without a visit number is not collected
		List<AppointmentsCard> schedule = reply.getPhysicianScheduleDetails();
		assertEquals(1, schedule.size());
		assertEquals("Doe", schedule.get(0).getPatientLastName());
		assertEquals("U1", schedule.get(0).getPatientUniqueId());
		// An element the entry lacks reads as an empty string, not null.
		assertEquals("", schedule.get(0).getPatientDob());
	}

	@Test
	public void anEntryWithoutAnElementTakesNothingFromTheEntryBefore() {
		// Each pair of same-kind entries differs by one element that only the first has:
		// EXTERNALID, DOCURL or SSN. The second Schedule has a visit number, so it is collected at
		// index 1.
		CheckLogInAuthentication reply = new CheckLogInAuthentication("<ROOTNODE><AUTHENTICATIONNODE><AUTHENTICATIONSTATUS>1"
				+ "</AUTHENTICATIONSTATUS></AUTHENTICATIONNODE>"
				+ "<TEMPLATENODE><TEMPLATEID>11</TEMPLATEID><EXTERNALID>E11</EXTERNALID></TEMPLATENODE>"
				+ "<TEMPLATENODE><TEMPLATEID>12</TEMPLATEID></TEMPLATENODE>"
				+ "<Transcript><DOCURL>T1.html</DOCURL><PATIENTNAME>Adams</PATIENTNAME></Transcript>"
				+ "<Transcript><PATIENTNAME>Baker</PATIENTNAME></Transcript>"
				+ "<Schedule><PATIENTVISITNO>V1</PATIENTVISITNO><SSN>111-22-3333</SSN></Schedule>"
				+ "<Schedule><PATIENTVISITNO>V2</PATIENTVISITNO></Schedule></ROOTNODE>");

		assertEquals("1", reply.GET_AUTHENTICATIONSTATUS());
		// The reply has no STATUSMESSAGE, so the message reads as an empty string.
		assertEquals("", reply.GET_AUTHENTICATIONSTATUS_MESSAGE());
		assertEquals("", reply.getTemplateDetails().get(1).getExternalId());
		assertEquals("", reply.GetTranscriptDetailsData().get(1).getDOCURL());
		assertEquals("", reply.getPhysicianScheduleDetails().get(1).getPatientSsn());
	}

	@Test
	public void replyWithoutScheduleGivesNoAppointments() {
		// Closing the shared reply at once leaves no Schedule elements, yet both templates are
		// still read.
		CheckLogInAuthentication reply = new CheckLogInAuthentication(LOGIN_REPLY + "</ROOTNODE>");
		assertTrue(reply.getPhysicianScheduleDetails().isEmpty());
		assertEquals(2, reply.getTemplateDetails().size());
	}
}
