/*
 * Answers each POST by parsing the body as a SOAP envelope, taking the first element inside the
 * envelope's first element as the call, and reading that call's child elements into parameters by
 * local name; the method is chosen from the SOAPAction header, not from the body. Dispatch and
 * every change to the shared DOM run under the object's lock, and schedule and transcript changes
 * are written back to the data file at once. Login tokens are held only in memory, keyed by the
 * token text the client sends. start must run before port, url or stop, because only start creates
 * the server.
 */
package com.m2.smartdm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for the dictation server: a small SOAP 1.1 server (namespace http://tempuri.org/) on
 * 127.0.0.1. Its users, templates, schedule and transcripts live in a data file (see
 * stubs/data/soap-server.xml); what it is sent (uploaded audio with its header, appointment
 * statuses, signatures and rejections) it keeps, the files in its upload folder. A login brings a
 * token, which the later methods must carry. DOCURLs are served as small HTML pages.
 */
public class SoapServerStub {

	public static final String NAMESPACE = "http://tempuri.org/";

	private final Document data;
	private final File dataFile;
	private final File uploads;
	private final Map<String, Element> tokens = new HashMap<String, Element>();
	private HttpServer server;

	public SoapServerStub(File dataFile, File uploads) throws Exception {
		this.dataFile = dataFile;
		this.uploads = uploads;
		uploads.mkdirs();
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
		// dates may be given relative to the day the server starts: "today", "today-3", "today+1"
		for (String field : new String[] { "ADMITDATETIME", "DICTATIONDATE", "DATEOFSERVICE" })
			for (Element date : elements(field))
				if (date.getTextContent().startsWith("today")) {
					String offset = date.getTextContent().substring(5);
					date.setTextContent(LocalDate.now().plusDays(offset.isEmpty() ? 0 : Integer.parseInt(offset.replace("+", "")))
							.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
				}
	}

	public synchronized SoapServerStub start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", "broken request");
			}
		});
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/Service.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	/** The data as the server holds it now: what it was given and what it was sent. */
	public synchronized Document data() {
		return data;
	}

	public File uploads() {
		return uploads;
	}

	private void handle(HttpExchange exchange) throws Exception {
		if (exchange.getRequestMethod().equals("GET")) {
			serveDocument(exchange);
			return;
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		String method = action.startsWith(NAMESPACE) ? action.substring(NAMESPACE.length()) : action;
		Map<String, String> params = new HashMap<String, String>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element call = firstElement(firstElement(factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
				.getDocumentElement()));
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				params.put(n.getLocalName(), n.getTextContent());
		String result;
		synchronized (this) {
			result = call(method, params);
		}
		if (result == null) {
			reply(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ escape("Server did not recognize the value of HTTP Header SOAPAction: " + action + ".")
					+ "</faultstring><detail /></soap:Fault>"));
			return;
		}
		reply(exchange, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method
				+ "Result>" + escape(result) + "</" + method + "Result></" + method + "Response>"));
	}

	/** The result text of one method, or null for a method the server does not know. */
	private String call(String method, Map<String, String> p) throws Exception {
		if (method.equals("GetUserInformationAndroid"))
			return login(p.get("sLoginId"), p.get("sPassword"), p.get("sTokenString"));
		if (!method.equals("UploadFile") && !method.equals("GetPhysicianSchedule") && !method.equals("UpdateAppointmentStatus")
				&& !method.equals("GetTranscriptDetailsForAndroid") && !method.equals("EsignOrRejectDocument"))
			return null;
		Element user = tokens.get(String.valueOf(p.get("sTokenString")).trim());
		if (user == null)
			return method.equals("UpdateAppointmentStatus") || method.equals("EsignOrRejectDocument") ? "2" : status("2", "Invalid Token");
		if (method.equals("UploadFile"))
			return upload(p.get("sXmlString"), p.get("bFileData"));
		if (method.equals("GetPhysicianSchedule"))
			return schedule(p.get("sDoctorId"), p.get("sDate"));
		if (method.equals("UpdateAppointmentStatus")) {
			for (Element entry : elements("Schedule"))
				if (text(entry, "UNIQUEID").equals(p.get("sUniqueId"))) {
					set(entry, "IPHSTATUS", p.get("sFileStatus"));
					save();
					return "1";
				}
			return "0";
		}
		if (method.equals("GetTranscriptDetailsForAndroid"))
			return transcripts(p.get("sDoctorId"));
		for (Element transcript : elements("Transcript"))
			if (text(transcript, "DOCID").equals(p.get("sDocumentId")) && text(transcript, "DOCTORID").equals(p.get("sDoctorId"))
					&& text(transcript, "STATE").isEmpty()) {
				set(transcript, "STATE", "1".equals(p.get("sPurposeFlag")) ? "signed" : "rejected");
				set(transcript, "REASON", p.get("sReason"));
				save();
				return "1";
			}
		return "0";
	}

	private String login(String login, String password, String token) throws Exception {
		for (Element user : elements("User"))
			if (user.getAttribute("login").equals(login) && user.getAttribute("password").equals(password)) {
				tokens.put(String.valueOf(token).trim(), user);
				StringBuilder reply = new StringBuilder("<ROOTNODE>" + node("AUTHENTICATIONNODE", "1", "User Details Downloaded"));
				reply.append("<RECORDNODE>");
				for (String field : new String[] { "VSDOCTORID", "CLINICID", "HOSPITALID", "PROCESSINGLEVEL", "DOCTORNAME" })
					reply.append(field(field, text(user, field)));
				reply.append("</RECORDNODE>");
				for (Element template : children(user, "TEMPLATENODE"))
					reply.append(serialize(template));
				return reply.append("</ROOTNODE>").toString();
			}
		return status("0", "Invalid Username or password");
	}

	private String upload(String header, String audio) throws Exception {
		if (header == null || audio == null || audio.isEmpty())
			return "0";
		Document wave = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(header.getBytes(StandardCharsets.UTF_8)));
		String name = text(wave.getDocumentElement(), "FILENAME");
		if (name.isEmpty() || name.contains("/"))
			return "0";
		write(new File(uploads, name), Base64.getDecoder().decode(audio));
		write(new File(uploads, name.replaceAll("\\.amr$", "") + ".xml"), header.getBytes(StandardCharsets.UTF_8));
		return "1";
	}

	private String schedule(String doctorId, String date) throws Exception {
		StringBuilder entries = new StringBuilder();
		for (Element entry : elements("Schedule"))
			if (entry.getAttribute("doctor").equals(doctorId) && text(entry, "ADMITDATETIME").equals(date))
				entries.append(serialize(entry).replaceAll(" doctor=\"[^\"]*\"", ""));
		if (entries.length() == 0)
			return status("0", "No Schedule");
		return "<ROOTNODE>" + node("AUTHENTICATIONNODE", "1", "Schedule Downloaded") + entries + "</ROOTNODE>";
	}

	private String transcripts(String doctorId) {
		StringBuilder reply = new StringBuilder();
		for (Element transcript : elements("Transcript"))
			if (text(transcript, "DOCTORID").equals(doctorId) && text(transcript, "STATE").isEmpty()) {
				reply.append("<Transcript>");
				for (String field : new String[] { "DOCURL", "AUDIOURL", "DOCID", "MRN", "PATIENTNAME", "DICTATIONDATE", "DOCFILENAME",
						"AUDIOFILENAME", "DATEOFSERVICE", "PATIENTGENDER", "DOCTORID" }) {
					String value = text(transcript, field);
					reply.append(field(field, field.equals("DOCURL") ? "http://127.0.0.1:" + port() + "/docs/" + value : value));
				}
				reply.append("</Transcript>");
			}
		return reply.length() == 0 ? "<ROOTNODE><Transcript>0</Transcript></ROOTNODE>" : "<ROOTNODE>" + reply + "</ROOTNODE>";
	}

	private void serveDocument(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		synchronized (this) {
			for (Element transcript : elements("Transcript"))
				if (text(transcript, "DOCURL").equals(name)) {
					String title = text(transcript, "DOCFILENAME");
					reply(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + escape(title) + "</title></head><body><h1>"
							+ escape(title) + "</h1><p>" + escape(text(transcript, "PATIENTNAME")) + "</p></body></html>");
					return;
				}
		}
		reply(exchange, 404, "text/html; charset=utf-8", "<html><head><title>File not found</title></head><body>File not found</body></html>");
	}

	private static String status(String status, String message) {
		return "<ROOTNODE>" + node("AUTHENTICATIONNODE", status, message) + "</ROOTNODE>";
	}

	private static String node(String name, String status, String message) {
		return "<" + name + ">" + field("AUTHENTICATIONSTATUS", status) + field("STATUSMESSAGE", message) + "</" + name + ">";
	}

	private static String field(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private List<Element> elements(String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = data.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				list.add((Element) n);
		return list;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		throw new IllegalArgumentException("no element in " + parent.getTagName());
	}

	static String text(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? "" : found.get(0).getTextContent();
	}

	private void set(Element parent, String name, String value) {
		List<Element> found = children(parent, name);
		Element field = found.isEmpty() ? (Element) parent.appendChild(data.createElement(name)) : found.get(0);
		field.setTextContent(value);
	}

	private static String serialize(Element element) throws Exception {
		java.io.StringWriter out = new java.io.StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty("omit-xml-declaration", "yes");
		transformer.transform(new DOMSource(element), new StreamResult(out));
		return out.toString().replaceAll(">\\s+<", "><");
	}

	private void save() throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(data), new StreamResult(dataFile));
	}

	private static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
