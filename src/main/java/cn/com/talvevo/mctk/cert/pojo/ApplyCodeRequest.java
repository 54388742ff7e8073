package cn.com.talvevo.mctk.cert.pojo;

/**
 * JSON body of an application-code query (/get_cert_apply). Its fields are those of SmsRequest.
 */
public class ApplyCodeRequest extends SmsRequest {
}
