package cn.com.talvevo.mctk.cert.net;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.net.reponse.GetRandomResponse;
import cn.com.talvevo.mctk.cert.pojo.ApplicationCodes;
import cn.com.talvevo.mctk.cert.pojo.CertChangeReponse;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.UpdateApplyResponse;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Replies of the CA gateway (see MessageAssembly for the requests): a flat XML document in UTF-8,
 *
 * <pre>
 * &lt;response&gt;&lt;errorcode&gt;0&lt;/errorcode&gt;&lt;errormsg&gt;...&lt;/errormsg&gt; ...fields... &lt;/response&gt;
 * </pre>
 *
 * errorcode "0" is success. The fields, each an element named as the reply object's property: p7b, doubleP7b,
 * doubleEncryptedPrivateKey, doubleEncryptedSessionKey, sessionKeyAlg, oldCertSn, raReturnResult (certificates);
 * random (challenge); data (organisation and identifier queries); keyId, publicKey (IAM key). Fields that are
 * absent stay null; a missing errorcode reads as "".
 */
public class GwReponseParse {

	/**
	 * The reply's fields by element name.
	 *
	 * @throws PNXCertException C0100145 for an empty reply, C0100149 for one that is not such a document
	 */
	public static Map<String, String> parse(byte[] data) throws PNXCertException {
		if (data == null || data.length == 0) {
			throw new PNXCertException("C0100145");
		}
		Map<String, String> fields = new HashMap<String, String>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					fields.put(n.getNodeName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			throw new PNXCertException("C0100149", e);
		}
		if (!fields.containsKey("errorcode")) {
			fields.put("errorcode", "");
		}
		return fields;
	}

	public static CertResponse parserCertResponse(byte[] data) throws PNXCertException {
		Map<String, String> m = parse(data);
		CertResponse r = result(new CertResponse(), m);
		r.setP7b(m.get("p7b"));
		r.setDoubleP7b(m.get("doubleP7b"));
		r.setDoubleEncryptedPrivateKey(m.get("doubleEncryptedPrivateKey"));
		r.setDoubleEncryptedSessionKey(m.get("doubleEncryptedSessionKey"));
		r.setSessionKeyAlg(m.get("sessionKeyAlg"));
		r.setOldCertSn(m.get("oldCertSn"));
		r.setRaReturnResult(m.get("raReturnResult"));
		return r;
	}

	/** The reply to a request on a caller-given path: the same fields as parserCertResponse. */
	public static CertResponse parserWMCertResponse(byte[] data) throws PNXCertException {
		return parserCertResponse(data);
	}

	public static GetRandomResponse parserMCSUpdatedCertResponse(byte[] data) throws PNXCertException {
		Map<String, String> m = parse(data);
		GetRandomResponse r = result(new GetRandomResponse(), m);
		r.setRandom(m.get("random"));
		return r;
	}

	public static GetIdentifyCodeResponse parserMCSIdentifyCodeResponse(byte[] data) throws PNXCertException {
		Map<String, String> m = parse(data);
		return result(new GetIdentifyCodeResponse(), m);
	}

	public static CertChangeReponse parserCertChangeResponse(byte[] data) throws PNXCertException {
		Map<String, String> m = parse(data);
		return result(new CertChangeReponse(), m);
	}

	public static UserAndorg parserUserAndorg(byte[] data) throws PNXCertException {
		Map<String, String> m = parse(data);
		UserAndorg r = new UserAndorg();
		r.setErrCode(m.get("errorcode"));
		r.setMessage(m.get("errormsg"));
		r.setData(m.get("data"));
		return r;
	}

	public static ApplicationCodes parserEvidenceInformation(byte[] data) throws PNXCertException {
		Map<String, String> m = parse(data);
		ApplicationCodes r = new ApplicationCodes();
		r.setErrCode(m.get("errorcode"));
		r.setMessage(m.get("errormsg"));
		r.setData(m.get("data"));
		return r;
	}

	public static UpdateApplyResponse updateApplyCertResponse(byte[] data) throws PNXCertException {
		Map<String, String> m = parse(data);
		return result(new UpdateApplyResponse(), m);
	}

	/** Sets the gateway result (errorcode, errormsg) of the reply on r. */
	private static <T extends CertChangeReponse> T result(T r, Map<String, String> m) {
		r.setErrorcode(m.get("errorcode"));
		r.setErrormsg(m.get("errormsg"));
		return r;
	}
}
