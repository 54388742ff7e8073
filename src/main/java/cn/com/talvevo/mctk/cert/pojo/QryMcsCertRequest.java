package cn.com.talvevo.mctk.cert.pojo;

/**
 * JSON body of a query for the certificates the MCS holds (/cert_query_by_uniqueSign). Its fields are those of SmsRequest.
 */
public class QryMcsCertRequest extends SmsRequest {
}
