package cn.com.talvevo.mctk.cert.pojo;

/**
 * The JSON reply listing a user's certificate application codes; data holds them as the server sent them.
 */
public class ApplyCodes extends ApplicationCodes {
}
