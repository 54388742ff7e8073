/*
 * Sends SOAP 1.1 requests over HttpURLConnectionClient and returns the text of the reply.
 * getConnect picks one of two shared WsConnect objects by mode. requestService builds the headers
 * and the envelope and sends with abort on, and parse pulls the first element of the SOAP Body out
 * of the reply.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.internationalization.LocalUtil;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WebService(SOAP 1.1) 连接器工厂，按连接模式（0 为 http，其余为 https）给出连接器
 */
public class WsConnectFactory {

	private static final WsConnect HTTP = new WsConnect(false);
	private static final WsConnect HTTPS = new WsConnect(true);

	public static WsConnect getConnect(int mode) {
		return mode == 0 ? HTTP : HTTPS;
	}

	/**
	 * 把请求体装进 SOAP 信封（已是信封的原样发送）POST 到 ConnectParam 的地址，
	 * 返回 Body 中响应元素的文本；SOAP Fault 为 NE013，响应不是 SOAP XML 为 NE009。
	 */
	public static class WsConnect {

		private static final String ENV_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
		private static final String ENV_TAIL = "</soapenv:Body></soapenv:Envelope>";

		private final boolean ssl;

		WsConnect(boolean ssl) {
			this.ssl = ssl;
		}

		public String requestService(ConnectParam param) throws NetException {
			return requestService(param, 1);
		}

		public String requestService(ConnectParam param, int tryTimes) throws NetException {
			return requestService(param, tryTimes, HttpURLConnectionClient.READ_TIMEOUT);
		}

		public String requestService(ConnectParam param, int tryTimes, int readTimeout) throws NetException {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "text/xml;charset=UTF-8");
			// The defaults go in first, so caller headers put after them replace Content-Type or
			// SOAPAction.
			headers.put("SOAPAction", "\"\"");
			if (param.getHeaderParams() != null) {
				headers.putAll(param.getHeaderParams());
			}
			String body = param.getBodyParams() == null ? "" : param.getBodyParams();
			// Any body containing the text "Envelope" anywhere is sent unwrapped, and a null body
			// becomes an empty envelope.
			if (body.indexOf("Envelope") < 0) {
				body = ENV_HEAD + body + ENV_TAIL;
			}
			// The scheme follows this connector's ssl, not the param's sslMode. abort is always
			// on, so a fault sent with HTTP 500 ends as NE013 from send before parse runs.
			byte[] reply = HttpURLConnectionClient.getInstance().send(param.getUrl(ssl), headers, body, readTimeout,
					true, tryTimes);
			return parse(reply);
		}

		private static String parse(byte[] reply) throws NetException {
			// An empty reply gives null rather than NE009.
			if (reply == null || reply.length == 0) {
				return null;
			}
			Element body;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Namespace awareness lets Body and Fault be matched by local name under any SOAP
				// namespace.
				factory.setNamespaceAware(true);
				try {
					// 不处理 DTD 与外部实体
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception e) {
					// A parser without the doctype feature still leaves entity references
					// unexpanded.
					factory.setExpandEntityReferences(false);
				}
				Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
				NodeList list = doc.getElementsByTagNameNS("*", "Body");
				body = list.getLength() == 0 ? null : (Element) list.item(0);
			} catch (Exception e) {
				throw new NetException("NE009", e);
			}
			if (body == null) {
				throw new NetException("NE009");
			}
			// Only the first element child of Body counts; text and comments before it are
			// skipped, and a Body with no element child gives null.
			for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if ("Fault".equals(n.getLocalName())) {
					NodeList fault = ((Element) n).getElementsByTagNameNS("*", "faultstring");
					String text = fault.getLength() == 0 ? n.getTextContent() : fault.item(0).getTextContent();
					throw new NetException("NE013", LocalUtil.getDec("NE013") + " " + text.trim());
				}
				// The element's whole text content is returned, so <r><a>1</a><b>2</b></r> gives
				// "12".
				return n.getTextContent();
			}
			return null;
		}
	}
}
