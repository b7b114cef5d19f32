/*
 * Sends one SOAP 1.1 request over HttpURLConnection and returns the text of the method's result
 * element. getServiceResponse builds the parameter elements, and the package-level helpers do the
 * rest: openConnection sets up a POST with the SOAPAction header, envelopeStart and envelopeEnd
 * wrap the body, escape protects the values, and readResult parses the reply. SoapStreaming uses
 * the same helpers for the upload, so connection settings and reply handling are shared.
 * Connection failures come back as SmartDMApplication.CONNECTION_EXCEPTION text rather than
 * exceptions.
 */
package com.m2.smartdm.webservices;

import android.content.Context;
import android.util.Xml;

import com.m2.smartdm.utils.SmartDMApplication;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/* **********************************************************************************
 * Class :WebServiceCall
 * Description :Calls one SOAP 1.1 method of the dictation server and returns the method's
 * result text
 ********************************************************************************* */
public class WebServiceCall {

	/**
	 * 30 s to connect and 120 s for each read, shared by every call made through openConnection,
	 * including uploads.
	 */
	static final int CONNECT_TIMEOUT = 30000;
	static final int READ_TIMEOUT = 120000;

	private Context mContext;
	private URI mServiceUrl;
	private String mNamespace;

	public WebServiceCall(Context context, URI serviceUrl, String namespace) {
		mContext = context;
		mServiceUrl = serviceUrl;
		mNamespace = namespace;
	}

	/**
	 * Returns "Connection exception" when the server cannot be reached, and the version-error
	 * text when the server does not know the SOAPAction.
	 */
	public String getServiceResponse(String methodName, LinkedHashMap<String, Object> params) {
		StringBuilder body = new StringBuilder();
		// LinkedHashMap keeps insertion order, so the elements appear in the order the caller put
		// them. Keys are used as element names without escaping, and String.valueOf turns a null
		// value into the text "null".
		for (Map.Entry<String, Object> param : params.entrySet()) {
			body.append('<').append(param.getKey()).append('>').append(escape(String.valueOf(param.getValue())))
					.append("</").append(param.getKey()).append('>');
		}
		try {
			HttpURLConnection connection = openConnection(mServiceUrl.toString(), mNamespace, methodName);
			OutputStream out = connection.getOutputStream();
			// The whole envelope is built in memory before sending, which suits small requests;
			// file uploads go through SoapStreaming instead.
			out.write((envelopeStart(mNamespace, methodName) + body + envelopeEnd(methodName)).getBytes("UTF-8"));
			out.close();
			return readResult(connection, methodName);
		} catch (IOException e) {
			e.printStackTrace();
			// Callers compare the result with this text to tell a failed connection apart from a
			// server answer.
			return SmartDMApplication.CONNECTION_EXCEPTION;
		}
	}

	static HttpURLConnection openConnection(String url, String namespace, String methodName) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// The namespace and method name are joined with nothing in between, so the namespace must
		// end with its own separator: "ns/" and "Login" give the header "ns/Login" in quotes.
		connection.setRequestProperty("SOAPAction", "\"" + namespace + methodName + "\"");
		return connection;
	}

	static String envelopeStart(String namespace, String methodName) {
		// The method element declares the namespace as its default, so the parameter elements
		// written inside it belong to that namespace too.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + methodName
				+ " xmlns=\"" + namespace + "\">";
	}

	static String envelopeEnd(String methodName) {
		return "</" + methodName + "></soap:Body></soap:Envelope>";
	}

	static String escape(String value) {
		// & is replaced first so the entities added for < and > are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c"; quotes are left as they are, which is fine inside element text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Reads the text of methodName + "Result" from a reply, or the fault string of a SOAP fault.
	 */
	static String readResult(HttpURLConnection connection, String methodName) throws IOException {
		int code = connection.getResponseCode();
		// A SOAP fault comes back with an HTTP error status such as 500; its body is on the error
		// stream, whereas getInputStream would throw.
		InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
		// An error status with no body becomes an IOException, which the callers turn into the
		// connection-failure text.
		if (in == null)
			throw new IOException("HTTP " + code);
		String result = "";
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces processed, getName returns local names without prefixes, so the
			// elements match whatever prefix the server used.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				// For methodName "Login" this looks for "LoginResult"; the first one found ends
				// the scan.
				if (parser.getName().equals(methodName + "Result")) {
					result = parser.nextText();
					break;
				}
				if (parser.getName().equals("faultstring")) {
					result = parser.nextText();
					// A fault that begins with the known text for an unsupported call is replaced
					// by the app's version-error message; any other fault text is returned
					// unchanged.
					if (result.startsWith(SmartDMApplication.EXCEPTION_ON_UPDATED_APP_CALLS_OLD_WEBSERVICE_API))
						result = SmartDMApplication.ERROR_MSG_ON_UPDATED_APP_CALLS_OLD_WEBSERVICE_API;
					break;
				}
			}
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			// A malformed reply is rethrown as an IOException, so callers treat it like a failed
			// connection.
			throw new IOException(e);
		} finally {
			// Runs on success and on failure, so the stream and the connection are always
			// released.
			in.close();
			connection.disconnect();
		}
		// A reply with neither element gives "".
		return result;
	}
}
