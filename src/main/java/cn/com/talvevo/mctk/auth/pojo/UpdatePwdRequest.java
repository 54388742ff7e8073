package cn.com.talvevo.mctk.auth.pojo;

/**
 * IAM self-service request changing a password (selfUser/v1/common/updatePwdApp).
 */
public class UpdatePwdRequest extends IdentityRequest {

}
