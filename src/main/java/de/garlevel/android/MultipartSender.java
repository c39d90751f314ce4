/*
 * Builds an XML form submission for one report and posts it over HTTPS to a fixed form server,
 * returning either the server's numeric reply or a string that starts with "Error". send first
 * calls doTrust, then createXML. createXML reads the reporter's name, phone and mail from
 * Database, embeds the report's photo from the app's pictures directory as a hex string when that
 * file exists, and adds coordinates only when a location is given. The XML is then URL-encoded and
 * written as the request body, and isNumeric judges the reply. The only shared state is the
 * isTrust flag, which makes the SSL setup succeed at most once per process.
 */
package de.garlevel.android;

import android.app.Activity;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import de.garlevel.android.model.MeldungObj;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MultipartSender {
	/**
	 * Endpoint that send posts to; it is also written into the request's TargetURL element, so
	 * both uses change together.
	 */
	public final static String TargetURL = "https://formserv.example/NetGateway/recinbxid.jsp";
	public final static String FormType = "MeldeApp";
	public final static String FormURL = "https://formserv.example/jfs/getform/MeldeApp_city_PDF/000-01/MeldeApp.pdf";
	public final static String OfficeShortcut = "MeldeAppOffice";

	/**
	 * Set only after an SSL context is installed without error, so a failed attempt is tried again
	 * on the next send.
	 */
	private static boolean isTrust = false;

	/**
	 * Returns its argument unchanged; send still passes the XML through it before encoding.
	 */
	public static String convertToUTF8(String str) {
		return str;
	}

	public static boolean isEmailValid(String email) {
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Appends every line with a trailing newline, so the result ends in a newline unless the
	 * stream is empty, and closes the reader once the end is reached.
	 */
	private static String inputStreamToString(InputStream is)
			throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null) {
			total.append(line + "\n");

		}

		// Return full string
		rd.close();
		return total.toString();
	}

	/**
	 * Sets a TLS context built with the default key and trust managers as the process-wide HTTPS
	 * socket factory; any exception is swallowed and leaves isTrust false.
	 */
	public static void doTrust() {
		if (isTrust)
			return;

		// Install an SSL context that uses the platform's default certificate validation
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());

			isTrust = true;

		} catch (Exception e) {
		}
	}

	/**
	 * Uses Double.parseDouble as the test, so "4711" and "1e3" count as numeric, while null, ""
	 * and "OK" do not; send relies on this to tell a success reply from an error text.
	 */
	public static boolean isNumeric(String str) {
		if (str == null)
			return false;
		try {
			Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the trimmed server reply when it parses as a number, and otherwise "Error " followed
	 * by the reply; an I/O failure is logged and turned into a string that begins with "Error on
	 * getting".
	 */
	public static String send(Activity a, MeldungObj meldung, Location loc) {
		// Runs before openConnection so the new connection picks up the default socket factory
		// that doTrust installs.
		doTrust();

		String soapXML = createXML(a, meldung, loc);
		soapXML = convertToUTF8(soapXML);
		try {
			// Connect
			URL url = new URL(TargetURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Waits up to 15 seconds to connect and 10 seconds for each read before an IOException
			// ends the attempt.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// After URL encoding the body holds only ASCII characters, so the byte count in
			// Content-Length matches what the UTF-8 writer sends.
			soapXML = URLEncoder.encode(soapXML, "ISO_8859_1");

			conn.setRequestProperty("Content-Type",
					"application/soap+xml;charset=ISO-8859-1");
			conn.setRequestProperty("Content-Length",
					"" + soapXML.getBytes().length);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(soapXML);

			writer.flush();
			writer.close();

			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));
			String response = "";
			String line = null;
			// Lines are joined without separators and then trimmed, so a reply of "123\n" becomes
			// "123".
			while ((line = reader.readLine()) != null) {
				response += line;
			}
			reader.close();
			is.close();
			conn.disconnect();
			os.close();
			response = response.trim();
			if (isNumeric(response)) {
				return response;
			}
			return "Error " + response;

		} catch (MalformedURLException e) {
			// Each catch logs the exception and returns an error string; the three narrower types
			// come first because they are all IOException subclasses.
			Log.e("MultipartSender",
					"Could not send " + e.toString()
							+ e.getLocalizedMessage());
			return "Error on getting " + "Hallo, ich bin Anna" + e.getLocalizedMessage();
		} catch (UnsupportedEncodingException e) {
			Log.e("MultipartSender",
					"Could not send " + e.toString()
							+ e.getLocalizedMessage());
			return "Error on getting " + "Hallo, ich bin Anna" + e.getLocalizedMessage();
		} catch (ProtocolException e) {
			Log.e("MultipartSender",
					"Could not send " + e.toString()
							+ e.getLocalizedMessage());
			return "Error on getting " + "Hallo, ich bin Anna" + e.getLocalizedMessage();
		} catch (IOException e) {
			Log.e("MultipartSender",
					"Could not send " + e.toString()
							+ e.getLocalizedMessage());
			return "Error on getting " + "Hallo, ich bin Anna" + e.getLocalizedMessage();
		}
	}

	/**
	 * Replaces the five XML-special characters with entities, so "Tom & 'Jo'" becomes "Tom &amp;
	 * &apos;Jo&apos;"; a null input returns null, which the caller's concatenation writes as the
	 * text "null".
	 */
	private static String htmlEscape(String input) {
		if (input == null)
			return null;
		StringBuilder sb = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the request as one string in a fixed element order: FormGenerate and FormPublish from
	 * the class constants, FormProcess with the optional photo attachment, then FormContent with
	 * the time, contact data and report fields. User-entered text goes through htmlEscape; the
	 * constants, the time and the coordinates do not.
	 */
	private static String createXML(Activity a, MeldungObj meldung, Location loc) {
		String name = Database.getValue(a, "name");
		String tel = Database.getValue(a, "tel");
		String mail = Database.getValue(a, "mail");
		Database.getValue(a, "id");

		String anfrage = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";

		anfrage += "<Form>";

		anfrage += "<FormGenerate>";
		anfrage += "<FormType>";
		anfrage += FormType;
		anfrage += "</FormType>";
		anfrage += "<DocType>HTML</DocType>";
		anfrage += "<SchemaURL/>";
		anfrage += "<Version>1.7</Version>";
		anfrage += "<Language>de</Language>";
		anfrage += "<Country/>";
		anfrage += "</FormGenerate>";

		anfrage += "<FormPublish>";
		anfrage += "<OfficeShortcut>";
		anfrage += OfficeShortcut;
		anfrage += "</OfficeShortcut>";
		anfrage += "<TargetURL>" + TargetURL + "</TargetURL>";
		anfrage += "<FormURL>";
		anfrage += FormURL;
		anfrage += "</FormURL>";
		anfrage += "</FormPublish>";

		anfrage += "<FormProcess>";
		anfrage += "<FormID/>";
		anfrage += "<HashValue/>";
		anfrage += "<Message/>";
		anfrage += "<Signature/>";
		anfrage += "<Certificate/>";
		anfrage += "<CertificateType/>";
		anfrage += "<Content/>";
		boolean photo = false;
		try {
			File myDir = a
					.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// The photo file is named by Meldung.getFileName for this report; when it is missing,
			// no attachment is written and photo stays false.
			File file = new File(myDir, Meldung.getFileName(meldung));
			if (file.exists()) {
				// open the file for reading
				InputStream instream = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(instream);
				try {
					// available() is taken as the file size and a single read fills the buffer;
					// the same number goes into the size attribute.
					int available = bis.available();
					byte[] chunk = new byte[available];
					bis.read(chunk); // read chunk
					bis.close();

					// the photo is embedded as a hex string
					String s = HexDump.byteArrayToHexString(chunk);

					anfrage += "<Attachment field=\"Foto\" mimetype=\"image/png\" name=\"Meldung"
							+ meldung.id
							+ ".png\" size=\""
							+ available
							+ "\"><![CDATA[\"" + s + "\"]]></Attachment>";
					photo = true;
				} catch (IOException e) {
					// On a read failure nothing is appended, and the cleared flag also keeps the
					// Foto element out.
					photo = false;
					e.printStackTrace();
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		anfrage += "</FormProcess>";

		anfrage += "<FormContent>";
		anfrage += "<Version>1.7</Version>";
		anfrage += "<Device>Android</Device>";

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to get the usual month number.
		int month = cal.get(Calendar.MONTH) + 1;

		// No field is zero-padded, so seven minutes past nine is written as 9:7.
		String time = cal.get(Calendar.DAY_OF_MONTH) + "." + month + "."
				+ year + " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE);

		anfrage += "<Zeit>" + time + "</Zeit>";
		anfrage += "<Name>" + htmlEscape(name) + "</Name>";
		anfrage += "<E_Mail>" + htmlEscape(mail) + "</E_Mail>";
		anfrage += "<TelNr>" + htmlEscape(tel) + "</TelNr>";
		anfrage += "<Art>" + htmlEscape(meldung.title) + "</Art>";
		anfrage += "<Beschreibung>" + htmlEscape(meldung.text)
				+ "</Beschreibung>";
		// Without a location the consent element says Nein and no coordinates are sent; GPS_X
		// carries the longitude and GPS_Y the latitude.
		if (loc != null) {
			anfrage += "<GPS_Zustimmung>Ja</GPS_Zustimmung>";
			anfrage += "<GPS_X>" + loc.getLongitude() + "</GPS_X>";
			anfrage += "<GPS_Y>" + loc.getLatitude() + "</GPS_Y>";
		} else {
			anfrage += "<GPS_Zustimmung>Nein</GPS_Zustimmung>";
		}
		anfrage += "<Adresse>" + htmlEscape(meldung.address) + "</Adresse>";
		// The Foto element is written only when the attachment above was written, which keeps the
		// two consistent.
		if (photo) {
			anfrage += "<Foto>" + Meldung.getFileName(meldung) + "</Foto>";
		}
		anfrage += "</FormContent>";

		anfrage += "</Form>";

		return anfrage;
	}
}
