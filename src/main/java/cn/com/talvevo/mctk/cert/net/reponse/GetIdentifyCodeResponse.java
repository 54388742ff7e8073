package cn.com.talvevo.mctk.cert.net.reponse;

import cn.com.talvevo.mctk.cert.pojo.CertChangeReponse;

/**
 * The gateway reply to an identify-code or application request.
 */
public class GetIdentifyCodeResponse extends CertChangeReponse {
}
