package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM reply to the first step of a two-step login; data.token goes into the second step as authCode.
 */
public class AuthFirstResult extends IAMAuthResponse {
}
