package cn.com.talvevo.mctk.cert.pojo;

/**
 * The reply to a user and organisation query; data holds them as the server sent them.
 */
public class UserAndorg extends ApplicationCodes {
}
