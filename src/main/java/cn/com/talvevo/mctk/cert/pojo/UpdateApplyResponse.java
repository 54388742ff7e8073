package cn.com.talvevo.mctk.cert.pojo;

/**
 * The gateway reply to a certificate update application.
 */
public class UpdateApplyResponse extends CertChangeReponse {
}
