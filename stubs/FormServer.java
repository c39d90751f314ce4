/*
 * Stand-in for the city's form server (MultipartSender.TargetURL), which can't be had here.
 * An HTTPS server on this machine's loopback address, port 443, path /NetGateway/recinbxid.jsp:
 * it takes the app's POST (an XML form, URL-encoded as ISO-8859-1), checks the form, stores it
 * as <id>.xml and its photo as <id>.png in the forms folder, and answers with the new numeric
 * form id; a form it can't take gets a non-numeric answer that says why.
 *
 * Run by stubs/formserver.sh: java stubs/FormServer.java KEYSTORE PASSWORD FORMS_FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class FormServer {
	private static Path forms;

	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		forms = Files.createDirectories(Path.of(args[2]));

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/NetGateway/recinbxid.jsp", FormServer::receive);
		server.start();
		System.out.println("Form server stand-in on https://formserv.example/NetGateway/recinbxid.jsp, forms in " + forms);
	}

	private static void receive(HttpExchange exchange) throws java.io.IOException {
		String answer;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("nur POST");
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			answer = store(URLDecoder.decode(body, StandardCharsets.ISO_8859_1));
		} catch (Exception e) {
			answer = "Abgelehnt: " + e.getMessage();
		}
		System.out.println(answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Checks the form and stores it with its photo; returns the new form id. */
	private static synchronized String store(String xml) throws Exception {
		Document form = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		require(form, "FormType", "MeldeApp");
		for (String field : new String[] { "Art", "Adresse", "Name", "E_Mail" }) {
			require(form, field, null);
		}
		require(form, "TelNr", "");

		byte[] photo = null;
		Element attachment = (Element) form.getElementsByTagName("Attachment").item(0);
		if (attachment != null) {
			String hex = attachment.getTextContent().trim().replace("\"", "");
			photo = HexFormat.of().parseHex(hex);
			if (photo.length != Integer.parseInt(attachment.getAttribute("size"))) {
				throw new IllegalArgumentException("Attachment hat " + photo.length + " statt " + attachment.getAttribute("size") + " Bytes");
			}
		}

		int id;
		try (var stored = Files.list(forms)) {
			id = 1 + (int) stored.filter(p -> p.toString().endsWith(".xml")).count();
		}
		Files.writeString(forms.resolve(id + ".xml"), xml, StandardCharsets.UTF_8);
		if (photo != null) {
			Files.write(forms.resolve(id + ".png"), photo);
		}
		return "" + id;
	}

	/** The element must be there; with null it must hold some text, with a non-empty value that value. */
	private static void require(Document form, String name, String value) {
		org.w3c.dom.Node element = form.getElementsByTagName(name).item(0);
		if (element == null) {
			throw new IllegalArgumentException(name + " fehlt");
		}
		String text = element.getTextContent().trim();
		if (value == null ? text.isEmpty() || text.equals("null") : !value.isEmpty() && !value.equals(text)) {
			throw new IllegalArgumentException(name + " ist ungültig: " + text);
		}
	}
}
