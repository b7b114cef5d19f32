/*
 * Turns one XML reply string from the web service into login status text, a user detail card, and
 * lists of templates, transcripts and physician schedule entries. Each public method builds its
 * own android.sax element tree rooted at ROOTNODE, registers listeners only for the tags it wants,
 * and reparses the whole stored string from the start. The methods can therefore be called in any
 * order and as often as needed. The list methods fill one reusable card per record and append a
 * copy when the record's element closes. Only the two status methods share state: the
 * AUTHENTICATION_RESULT field, which both write and return.
 */
package com.m2.smartdm.webservices;

import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.m2.smartdm.utils.AppointmentsCard;
import com.m2.smartdm.utils.TemplateCard;
import com.m2.smartdm.utils.TranscriptsDetailsCard;
import com.m2.smartdm.utils.UserDetailCard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CheckLogInAuthentication {

	/**
	 * Reply text given to the constructor; nothing in this class changes it afterwards, which is
	 * what lets every parse method start over from its first byte.
	 */
	private String XML = "";
	/**
	 * Holds the text captured by the status methods; it starts as "" so a reply lacking the wanted
	 * element yields "" on a first call.
	 */
	private String AUTHENTICATION_RESULT = "";
	/**
	 * Tag names below are matched exactly, case included, as XML requires, and only at the path
	 * each method builds down from ROOTNODE; the same name nested anywhere else is ignored.
	 */
	private String ROOT_ELEMENT="ROOTNODE";
	private String SUB_ELEMENT_AUTHENTICATIONNODE="AUTHENTICATIONNODE";
	private String AUTHENTICATION_STATUS="AUTHENTICATIONSTATUS";
	private String AUTHENTICATION_STATUS_MESSAGE="STATUSMESSAGE";
	private String SUB_ELEMENT_RECORDNODE="RECORDNODE";
	private String SUB_ELEMENT_TEMPLATENODE="TEMPLATENODE";
	private String DOCTOR_ID="VSDOCTORID";
	private String CLINIC_ID="CLINICID";
	private String HOSPITAL_ID="HOSPITALID";
	private String PROCESSING_LEVEL="PROCESSINGLEVEL";
	private String DOCTOR_NAME="DOCTORNAME";
	private String TEMPLATE_ID="TEMPLATEID";
	private String TEMPLATE_NAME="TEMPLATENAME";
	private String EXTERNAL_ID="EXTERNALID";
	private String TURN_AROUND="TURNAROUND";
	private String SUBGROUP_ID="SUBGROUPID";
	/**
	 * Transcript and Schedule records sit directly under ROOTNODE and, unlike the other tag names,
	 * are mixed case, so a reply spelling them TRANSCRIPT or SCHEDULE yields empty lists.
	 */
	private String SUB_ELEMENT_TRANSCRIPTDETAILNODE="Transcript";
	private String TRANSCRIPT_DOCURL="DOCURL";
	private String TRANSCRIPT_AUDIOURL="AUDIOURL";
	private String TRANSCRIPT_DOCID="DOCID";
	private String TRANSCRIPT_MRN="MRN";
	private String TRANSCRIPT_PATIENTNAME="PATIENTNAME";
	private String TRANSCRIPT_DICTATIONDATE="DICTATIONDATE";
	private String TRANSCRIPT_DOCFILENAME="DOCFILENAME";
	private String TRANSCRIPT_AUDIOFILENAME="AUDIOFILENAME";
	private String TRANSCRIPT_DATEOFSERVICE="DATEOFSERVICE";
	private String TRANSCRIPT_PATIENTGENDER="PATIENTGENDER";
	private String TRANSCRIPT_DOCTORID="DOCTORID";


	private String SCHEDULE_PATIENTVISITNO="PATIENTVISITNO";
	private String SCHEDULE_MRNO="MRNO";
	private String SCHEDULE_PATIENTLASTNAME="PATIENTLASTNAME";
	private String SCHEDULE_PATIENTFIRSTNAME="PATIENTFIRSTNAME";
	private String SCHEDULE_DOB="DOB";
	private String SCHEDULE_SEX="SEX";
	private String SCHEDULE_SSN="SSN";
	private String SCHEDULE_REFFERINGPHYSICIAN="REFFERINGPHYSICIAN";
	private String SCHEDULE_ACCOUNTNO="ACCOUNTNO";
	private String SCHEDULE_ADMITDATETIME="ADMITDATETIME";
	private String SCHEDULE_LOCATION="LOCATION";
	private String SCHEDULE_IPHSTATUS="IPHSTATUS";
	private String SCHEDULE_UNIQUEID="UNIQUEID";
	
	private String SUB_ELEMENT_PHYSICIANSCHEDULENODE="Schedule";

	
	
	
	/**
	 * Only stores the string; nothing is parsed until one of the methods below is called.
	 */
	public CheckLogInAuthentication(String xml_string){
		this.XML =xml_string;
	}

	/**
	 * A new stream is built per call because each SAX parse reads its stream to the end and cannot
	 * be rewound.
	 */
	protected InputStream getInputStream() {
		return new ByteArrayInputStream(XML.getBytes());
	}

	// function to process Login Authentication w.r.t login Data

	public String GET_AUTHENTICATIONSTATUS(){
		// Listens only at ROOTNODE/AUTHENTICATIONNODE/AUTHENTICATIONSTATUS; every other element
		// passes through with no effect.
		RootElement root = new RootElement(ROOT_ELEMENT);
		android.sax.Element item = root.getChild(SUB_ELEMENT_AUTHENTICATIONNODE).getChild(AUTHENTICATION_STATUS);
		item.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				// If the status element appears more than once, the last one's text is what gets
				// returned.
				AUTHENTICATION_RESULT=body;
			}
		});
		try {
			// The parse runs its listeners on this thread before returning, so the field is
			// already set when the return statement reads it.
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			// a reply without the message, or that does not parse, gives ""
		}
		return AUTHENTICATION_RESULT;
	}
	
	public String GET_AUTHENTICATIONSTATUS_MESSAGE(){
		// Cleared before parsing, so a reply without STATUSMESSAGE returns "" instead of text left
		// by an earlier call of either status method.
		AUTHENTICATION_RESULT = "";
		RootElement root = new RootElement(ROOT_ELEMENT);
		android.sax.Element item = root.getChild(SUB_ELEMENT_AUTHENTICATIONNODE).getChild(AUTHENTICATION_STATUS_MESSAGE);
		item.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				AUTHENTICATION_RESULT=body;
			}
		});
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			// parse errors leave the previous result in place
		}
		return AUTHENTICATION_RESULT;
	}

	public UserDetailCard GET_USERDETAILS(){
		// Unlike the status methods, a parse failure here is rethrown unchecked, so callers get an
		// exception instead of a partly filled card.
		RootElement root = new RootElement(ROOT_ELEMENT);
		// Values come from RECORDNODE children only; a tag absent from the reply leaves its setter
		// uncalled, so that field keeps whatever a new UserDetailCard holds. With several
		// RECORDNODE elements, later text overwrites earlier text in the one card.
		android.sax.Element record_node=root.getChild(SUB_ELEMENT_RECORDNODE);

		final UserDetailCard Obj_UserDetails=new UserDetailCard();

		android.sax.Element doctor_id=record_node.getChild(DOCTOR_ID);
		doctor_id.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_UserDetails.setDoctorId(body);
			}
		});
		android.sax.Element clinic_id=record_node.getChild(CLINIC_ID);
		clinic_id.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
								Obj_UserDetails.setClinicId(body);
			}
		});
		android.sax.Element hospital_id=record_node.getChild(HOSPITAL_ID);
		hospital_id.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_UserDetails.setHospitalId(body);
			}
		});
		android.sax.Element processing_level=record_node.getChild(PROCESSING_LEVEL);
		processing_level.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				Obj_UserDetails.setProcessingLevel(body);
			}
		});
		android.sax.Element doctor_name=record_node.getChild(DOCTOR_NAME);
		doctor_name.setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				Obj_UserDetails.setDoctorName(body);
			}
		});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return Obj_UserDetails;
	}

	public List<TemplateCard> getTemplateDetails(){
		RootElement root = new RootElement(ROOT_ELEMENT);
		android.sax.Element template_node=root.getChild(SUB_ELEMENT_TEMPLATENODE);
		// One card is reused for every TEMPLATENODE; the end listener appends a copy and then
		// clears it. That order matters: clearing first would append blanks, and appending the
		// card itself would make every list entry the same object.
		final TemplateCard Obj_TemplateDetails =new TemplateCard();
		final List<TemplateCard> templateList = new ArrayList<TemplateCard>();
		template_node.setEndElementListener(new EndElementListener() {
			
			@Override
			public void end() {
				// For a reply with two TEMPLATENODE elements the list gets two entries in document
				// order, the second built up from a cleared card.
				templateList.add(Obj_TemplateDetails.copy());
				Obj_TemplateDetails.clear();
			}
		});
		android.sax.Element TemplateId=template_node.getChild(TEMPLATE_ID);
		TemplateId.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// TEMPLATEID must be integer text; a value such as "12a" makes parseInt throw
				// inside the parse, which ends it and surfaces as the RuntimeException below.
				Obj_TemplateDetails.setTemplateId(Integer.parseInt(body));

			}
		});
		android.sax.Element TemplateName=template_node.getChild(TEMPLATE_NAME);
		TemplateName.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				Obj_TemplateDetails.setTemplateName(body);
			}
		});
		android.sax.Element ExternalId=template_node.getChild(EXTERNAL_ID);
		ExternalId.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				Obj_TemplateDetails.setExternalId(body);
			}
		});
		android.sax.Element Turnaround=template_node.getChild(TURN_AROUND);
		Turnaround.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				Obj_TemplateDetails.setTurnaround(body);
			}
		});
		android.sax.Element SubGroupId=template_node.getChild(SUBGROUP_ID);
		SubGroupId.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				Obj_TemplateDetails.setSubGroupId(body);
			}
		});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Empty, not null, when the reply has no TEMPLATENODE.
		return templateList;
	}

	public ArrayList<TranscriptsDetailsCard> GetTranscriptDetailsData(){

		RootElement root = new RootElement(ROOT_ELEMENT);
		// Records are the Transcript elements directly under ROOTNODE; each child tag registered
		// below fills one field of the shared card.
		android.sax.Element sub_element=root.getChild(SUB_ELEMENT_TRANSCRIPTDETAILNODE);

		final ArrayList<TranscriptsDetailsCard> TranscriptsDetailList=new ArrayList<TranscriptsDetailsCard>();
		final TranscriptsDetailsCard Obj_Transcript =new TranscriptsDetailsCard();
		sub_element.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// Same copy-then-clear step as for templates; every closing Transcript element
				// adds an entry, even one with none of the recognised child tags.
				TranscriptsDetailList.add(Obj_Transcript.copy());
				Obj_Transcript.clear();

			}
		});

		android.sax.Element TRANS_DOCURL=sub_element.getChild(TRANSCRIPT_DOCURL);

		TRANS_DOCURL.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setDOCURL(body);
			}
		});

		android.sax.Element TRANS_AUDIOURL= sub_element.getChild(TRANSCRIPT_AUDIOURL);
		TRANS_AUDIOURL.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setAUDIOURL(body);
			}
		});

		android.sax.Element TRANS_DOCID= sub_element.getChild(TRANSCRIPT_DOCID);
		TRANS_DOCID.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setDOCID(body);
			}
		});

		android.sax.Element TRANS_MRN= sub_element.getChild(TRANSCRIPT_MRN);
		TRANS_MRN.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setMRN(body);
			}
		});

		android.sax.Element TRANS_PATIENTNAME= sub_element.getChild(TRANSCRIPT_PATIENTNAME);
		TRANS_PATIENTNAME.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setPATINETNAME(body);
			}
		});

		android.sax.Element TRANS_DICTATIONDATE= sub_element.getChild(TRANSCRIPT_DICTATIONDATE);
		TRANS_DICTATIONDATE.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setDICTATIONDATE(body);
			}
		});

		android.sax.Element TRANS_DOCFILENAME= sub_element.getChild(TRANSCRIPT_DOCFILENAME);
		TRANS_DOCFILENAME.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setDOCFILENAME(body);
			}
		});

		android.sax.Element TRANS_AUDIOFILENAME= sub_element.getChild(TRANSCRIPT_AUDIOFILENAME);
		TRANS_AUDIOFILENAME.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setAUDIOFILENAME(body);
			}
		});

		android.sax.Element TRANS_DATEOFSERVICE= sub_element.getChild(TRANSCRIPT_DATEOFSERVICE);
		TRANS_DATEOFSERVICE.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setDATEOFSERVICE(body);
			}
		});

		android.sax.Element TRANS_PATIENTGENDER= sub_element.getChild(TRANSCRIPT_PATIENTGENDER);
		TRANS_PATIENTGENDER.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setPATIENTGENDER(body);
			}
		});

		android.sax.Element TRANS_DOCTORID= sub_element.getChild(TRANSCRIPT_DOCTORID);
		TRANS_DOCTORID.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				Obj_Transcript.setDOCTORID(body);
			}
		});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Entries are in document order; a parse error is rethrown instead of returning the
		// entries gathered so far.
		return TranscriptsDetailList;
	}
	
	
//Physician schedule
	// set once a schedule entry carries a visit number; only such entries are collected
	boolean value=false;
	public ArrayList<AppointmentsCard> getPhysicianScheduleDetails(){
		
		RootElement root = new RootElement(ROOT_ELEMENT);
		android.sax.Element sub_element=root.getChild(SUB_ELEMENT_PHYSICIANSCHEDULENODE);

		final ArrayList<AppointmentsCard> physicianScheduleList=new ArrayList<AppointmentsCard>();
		final AppointmentsCard o_AppointmentListObject =new AppointmentsCard();

		// Here the card is cleared and the flag reset when a Schedule element opens, so each
		// record starts empty however the previous one ended.
		sub_element.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				value=false;
				o_AppointmentListObject.clear();
			}
		});
		sub_element.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// Example: three Schedule elements where only the second lacks PATIENTVISITNO give
				// a list of two, holding the first and third records.
				if(value){
					physicianScheduleList.add(o_AppointmentListObject.copy());
				}
			}
		});

		android.sax.Element Patient_VisitNo=sub_element.getChild(SCHEDULE_PATIENTVISITNO);

		Patient_VisitNo.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				// Only this tag sets the flag, so a record that carries every other field but no
				// visit number is left out of the list.
				value=true;
				o_AppointmentListObject.setPatientVisitNo(body);
			}
		});

		android.sax.Element MrNo= sub_element.getChild(SCHEDULE_MRNO);
		MrNo.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientMrnNo(body);
			}
		});

		android.sax.Element LastName= sub_element.getChild(SCHEDULE_PATIENTLASTNAME);
		LastName.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientLastName(body);
			}
		});

		android.sax.Element FirstName= sub_element.getChild(SCHEDULE_PATIENTFIRSTNAME);
		FirstName.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientFirstName(body);
			}
		});

		android.sax.Element Dob= sub_element.getChild(SCHEDULE_DOB);
		Dob.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientDob(body);
			}
		});

		android.sax.Element Gender= sub_element.getChild(SCHEDULE_SEX);
		Gender.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientGender(body);
			}
		});

		android.sax.Element SSN= sub_element.getChild(SCHEDULE_SSN);
		SSN.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientSsn(body);
			}
		});

		android.sax.Element ReferringPhysician= sub_element.getChild(SCHEDULE_REFFERINGPHYSICIAN);
		ReferringPhysician.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientReferringPhysician(body);
			}
		});

		android.sax.Element AccNo= sub_element.getChild(SCHEDULE_ACCOUNTNO);
		AccNo.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientAccountNo(body);
			}
		});


		android.sax.Element AdmitDateTime= sub_element.getChild(SCHEDULE_ADMITDATETIME);
		AdmitDateTime.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientAdmitDateTime(body);
			}
		});

		android.sax.Element Location= sub_element.getChild(SCHEDULE_LOCATION);
		Location.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientLocation(body);
			}
		});


		android.sax.Element IphStatus=sub_element.getChild(SCHEDULE_IPHSTATUS);
		IphStatus.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientIphStatus(body);
			}
		});
		android.sax.Element UniqueTag= sub_element.getChild(SCHEDULE_UNIQUEID);
		UniqueTag.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				o_AppointmentListObject.setPatientUniqueId(body);
			}
		});



		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Entries are in document order; as with the other list methods, a parse failure is
		// rethrown unchecked.
		return physicianScheduleList;
		
	}

}
