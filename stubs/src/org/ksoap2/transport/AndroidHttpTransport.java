// Stand-in for ksoap2 (a SOAP client): does the real SOAP call over HTTP. call() writes the
// envelope's bodyOut as SOAP 1.1 or 1.2 XML, POSTs it to the URL with the SOAP action, and parses
// the answer's first Body element into a SoapObject in bodyIn (a SOAP Fault becomes an IOException).
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class AndroidHttpTransport {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	private final String url;
	private static final int TIMEOUT_MS = 20000;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		boolean soap12 = envelope.version == SoapEnvelope.VER12;
		byte[] request = write(envelope, soap12).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
			if (soap12) {
				connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"
						+ (soapAction != null ? ";action=\"" + soapAction + "\"" : ""));
			} else {
				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				connection.setRequestProperty("SOAPAction", "\"" + (soapAction != null ? soapAction : "") + "\"");
			}
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + code + " with no SOAP answer from " + url);
			}
			envelope.bodyIn = read(readAll(in), code);
		} finally {
			connection.disconnect();
		}
	}

	private static String write(SoapEnvelope envelope, boolean soap12) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:v=\"").append(soap12 ? SoapEnvelope.ENV12 : SoapEnvelope.ENV11)
				.append("\" xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD).append("\">");
		xml.append("<v:Header/><v:Body>");
		if (envelope.bodyOut instanceof SoapObject) {
			boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
			writeObject(xml, (SoapObject) envelope.bodyOut, dotNet, true);
		}
		xml.append("</v:Body></v:Envelope>");
		return xml.toString();
	}

	private static void writeObject(StringBuilder xml, SoapObject object, boolean dotNet, boolean top) {
		String ns = object.getNamespace() != null ? object.getNamespace() : "";
		// .NET wants the parameters in the method's namespace; otherwise only the method is qualified.
		String tag = dotNet || !top ? object.getName() : "n0:" + object.getName();
		xml.append('<').append(tag);
		if (top) {
			xml.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(ns)).append('"');
		}
		xml.append('>');
		for (int i = 0; i < object.getPropertyCount(); i++) {
			Object value = object.getProperty(i);
			if (value instanceof SoapObject) {
				writeObject(xml, (SoapObject) value, dotNet, false);
				continue;
			}
			String name = object.getPropertyName(i);
			xml.append('<').append(name);
			if (value == null) {
				xml.append(" i:nil=\"true\"/>");
				continue;
			}
			if (!dotNet) {
				xml.append(" i:type=\"d:").append(xsdType(value)).append('"');
			}
			xml.append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
		}
		xml.append("</").append(tag).append('>');
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Double) {
			return "double";
		} else if (value instanceof Float) {
			return "float";
		}
		return "string";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}

	private static SoapObject read(byte[] body, int code) throws IOException, XmlPullParserException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (ParserConfigurationException | SAXException e) {
			if (code >= 400) {
				throw new IOException("HTTP " + code + ": " + new String(body, StandardCharsets.UTF_8));
			}
			throw new XmlPullParserException("not a SOAP answer: " + e.getMessage());
		}
		Element bodyElement = firstChild(document.getDocumentElement(), "Body");
		if (bodyElement == null) {
			throw new XmlPullParserException("SOAP answer without Body");
		}
		Element answer = firstChild(bodyElement, null);
		if (answer == null) {
			if (code >= 400) {
				throw new IOException("HTTP " + code);
			}
			return null;
		}
		if ("Fault".equals(answer.getLocalName())) {
			Element reason = firstChild(answer, "faultstring");
			if (reason == null) {
				reason = firstChild(answer, "Reason");
			}
			throw new IOException("SOAP Fault: " + (reason != null ? reason.getTextContent().trim() : answer.getTextContent().trim()));
		}
		return toObject(answer);
	}

	private static SoapObject toObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) child;
			if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
				object.addProperty(e.getLocalName(), null);
			} else if (firstChild(e, null) != null) {
				object.addProperty(e.getLocalName(), toObject(e));
			} else {
				object.addProperty(e.getLocalName(), e.getTextContent());
			}
		}
		return object;
	}

	/** The first child element with that local name, or the first child element when name is null. */
	private static Element firstChild(Element parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(child.getLocalName()))) {
				return (Element) child;
			}
		}
		return null;
	}
}
