/*
 * Sends one dictation upload as a SOAP call written by hand straight onto an HTTP connection:
 * first the envelope start with the escaped token and XML-string parameters, then the audio file
 * base64-encoded piece by piece, then the closing tags. The URL, namespace, method name, token,
 * XML string and file path all come from the property map. Connection setup, envelope text,
 * escaping and reply parsing reuse WebServiceCall's package helpers, so replies are read the same
 * way for both classes.
 */
package com.m2.smartdm.webservices;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.m2.smartdm.utils.SmartDMApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/* **********************************************************************************
 * Class :SoapStreaming
 * Description :Sends a dictation to the server (SOAP method UploadFile) with the audio file
 * streamed into the request as base64, so a large file is never held in memory
 ********************************************************************************* */
public class SoapStreaming {

	private Context mContext;
	private HashMap<String, Object> mProperties;

	public SoapStreaming(Context context, HashMap<String, Object> properties) {
		mContext = context;
		mProperties = properties;
	}

	/**
	 * Returns the method's result text, or "Connection exception" when the server cannot be
	 * reached.
	 */
	public String uploadFile() {
		// The property map must hold these keys with String values; a missing URL, namespace or
		// method name is not checked here.
		String namespace = (String) mProperties.get("com.m2.smartdm.key_namespace");
		String methodName = (String) mProperties.get("com.m2.smartdm.key_method_name");
		try {
			HttpURLConnection connection = WebServiceCall.openConnection((String) mProperties.get("com.m2.smartdm.key_url"),
					namespace, methodName);
			// Chunked streaming sends the body in 64 KB pieces without knowing its total length in
			// advance, so HttpURLConnection does not buffer the whole encoded file in memory.
			connection.setChunkedStreamingMode(64 * 1024);
			OutputStream out = connection.getOutputStream();
			// Both text parameters are escaped, so characters like < or & in the token or XML
			// string arrive as text inside the element rather than as markup.
			out.write((WebServiceCall.envelopeStart(namespace, methodName) + "<sTokenString>"
					+ WebServiceCall.escape(String.valueOf(mProperties.get("com.m2.smartdm.key_token_String")))
					+ "</sTokenString><sXmlString>"
					+ WebServiceCall.escape(String.valueOf(mProperties.get("com.m2.smartdm.key_xml_string")))
					+ "</sXmlString><bFileData>").getBytes("UTF-8"));
			// NO_WRAP keeps the base64 free of line breaks, and NO_CLOSE lets base64.close() flush
			// the final padding without closing the connection stream, which still needs the
			// closing tags.
			Base64OutputStream base64 = new Base64OutputStream(out, Base64.NO_WRAP | Base64.NO_CLOSE);
			InputStream in = new FileInputStream((String) mProperties.get("com.m2.smartdm.key_file_path"));
			// 48 KB is a multiple of 3, so each full buffer encodes to exactly 64 KB of base64
			// with no padding in the middle of the stream.
			byte[] buffer = new byte[48 * 1024];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer))
				base64.write(buffer, 0, read);
			in.close();
			// Must come before the closing tag is written: close() writes the last partial group
			// and its padding, e.g. 1 leftover byte becomes 4 characters ending in "==".
			base64.close();
			out.write(("</bFileData>" + WebServiceCall.envelopeEnd(methodName)).getBytes("UTF-8"));
			out.close();
			// Only at this point is the reply read; readResult closes the stream and disconnects.
			return WebServiceCall.readResult(connection, methodName);
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException, including a file path that cannot be opened, is reported to the
			// caller as the same connection-failure text.
			return SmartDMApplication.CONNECTION_EXCEPTION;
		}
	}
}
