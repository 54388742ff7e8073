package cn.com.talvevo.mctk.auth.netConfig;

import cn.com.talvevo.mctk.auth.pojo.AppAddress;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AskInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.CertPlugin;
import cn.com.talvevo.mctk.auth.pojo.IpAddress;
import cn.com.talvevo.mctk.auth.pojo.PortScope;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the gateway's XML replies. A reply is one element holding an element per field, named as the field:
 * errorcode ("0" = ok), errormsg, then for /clientAsk certplugin/original, for a login token, tokenTTL, otpseed,
 * userid, userAttr, username, authorizationCode, enckey, proxyPort and apps/app (alias, access_type, trans_mode,
 * protocol_type, attributes "name=value;...", ip start/end/isdomain and port start/end as attributes).
 */
public final class GwReponseParse {

	private GwReponseParse() {
	}

	/** The root element of an XML reply; null for an empty reply. */
	public static Element parse(byte[] xml) throws Exception {
		if (xml == null || xml.length == 0) {
			return null;
		}
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
				.getDocumentElement();
	}

	/** The text of the first element named tag under parent; null when there is none. */
	public static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/** The reply to /clientAsk; null for an empty reply. */
	public static AskInfo getAskInfo(byte[] xml) throws Exception {
		Element root = parse(xml);
		if (root == null) {
			return null;
		}
		AskInfo askInfo = new AskInfo();
		askInfo.setErrorcode(text(root, "errorcode"));
		askInfo.setErrormsg(text(root, "errormsg"));
		if (root.getElementsByTagName("certplugin").getLength() > 0) {
			CertPlugin certPlugin = new CertPlugin();
			certPlugin.setOriginal(text(root, "original"));
			askInfo.setCertplugin(certPlugin);
		}
		return askInfo;
	}

	/** The reply to a login (/clientAuth) or a QR scan notice; null for an empty reply. */
	public static AuthResult parseAuthXml(byte[] xml) throws Exception {
		Element root = parse(xml);
		if (root == null) {
			return null;
		}
		AuthResult result = new AuthResult();
		result.setErrorcode(text(root, "errorcode"));
		result.setErrormsg(text(root, "errormsg"));
		result.setToken(text(root, "token"));
		result.setTokenTTL(text(root, "tokenTTL"));
		result.setOtpseed(text(root, "otpseed"));
		result.setUserid(text(root, "userid"));
		result.setUserAttr(text(root, "userAttr"));
		result.setUsername(text(root, "username"));
		result.setAuthorizationCode(text(root, "authorizationCode"));
		result.setEnckey(text(root, "enckey"));
		result.setProxyPort(text(root, "proxyPort"));
		NodeList apps = root.getElementsByTagName("app");
		AppInfo[] appInfos = new AppInfo[apps.getLength()];
		for (int i = 0; i < appInfos.length; i++) {
			appInfos[i] = parseApp((Element) apps.item(i));
		}
		result.setAppinfos(appInfos);
		return result;
	}

	/** The reply to an OAuth login or a code request: a login reply whose authorizationCode is the code. */
	public static AuthResult parseOAuthXml(byte[] xml) throws Exception {
		return parseAuthXml(xml);
	}

	private static AppInfo parseApp(Element app) {
		AppInfo appInfo = new AppInfo();
		appInfo.setAlias(text(app, "alias"));
		appInfo.setAccess_type(text(app, "access_type"));
		appInfo.setTrans_mode(text(app, "trans_mode"));
		appInfo.setProtocol_type(text(app, "protocol_type"));
		String attributes = text(app, "attributes");
		appInfo.setAttributes(attributes);
		Map<String, String> attributeMap = new HashMap<String, String>();
		if (attributes != null) {
			for (String pair : attributes.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					attributeMap.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		appInfo.setAttributeMap(attributeMap);
		List<IpAddress> ipList = new ArrayList<IpAddress>();
		NodeList ips = app.getElementsByTagName("ip");
		for (int i = 0; i < ips.getLength(); i++) {
			Element e = (Element) ips.item(i);
			IpAddress ip = new IpAddress();
			ip.setStartAddre(e.getAttribute("start"));
			ip.setEndAddre(e.getAttribute("end"));
			ip.setIsdomain(e.getAttribute("isdomain"));
			ipList.add(ip);
		}
		List<PortScope> ports = new ArrayList<PortScope>();
		NodeList portNodes = app.getElementsByTagName("port");
		for (int i = 0; i < portNodes.getLength(); i++) {
			Element e = (Element) portNodes.item(i);
			PortScope scope = new PortScope();
			scope.setStartPort(e.getAttribute("start"));
			scope.setEndPort(e.getAttribute("end"));
			ports.add(scope);
		}
		AppAddress appAddress = new AppAddress();
		appAddress.setIpList(ipList);
		appAddress.setTcpPorts(ports);
		appInfo.setAppAddress(appAddress);
		return appInfo;
	}
}
