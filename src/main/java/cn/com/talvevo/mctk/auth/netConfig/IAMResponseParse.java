package cn.com.talvevo.mctk.auth.netConfig;

import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.IAMAskInfo;
import cn.com.talvevo.mctk.auth.pojo.IAMAuthResponse;
import cn.com.talvevo.mctk.auth.pojo.MobileAppListResponse;

import com.alibaba.fastjson.JSON;

/**
 * Maps server JSON replies onto their pojo classes with fastjson. Parse errors are not caught
 * here; they reach the caller as runtime exceptions.
 */
public class IAMResponseParse {
	
	/**
	 * 认证第一阶段服务端返回JSON解析
	 * 
	 * @param json
	 * 
	 * @return IAMAskInfo 第一阶段服务端返回对象
	 */
	public static IAMAskInfo getAskResponse(String json) {
		// Result of the first authentication step.
		return JSON.parseObject(json, IAMAskInfo.class);
	}

	/**
	 * 认证第二阶段服务端认证返回信息解析
	 * 
	 * @param json
	 *            服务端返回JSON
	 * @return IAMAuthResponse 第二阶段服务端返回对象
	 */
	public static IAMAuthResponse getIAMAuthResponse(String json) {
		// Result of the second authentication step.
		return JSON.parseObject(json, IAMAuthResponse.class);
	}

	/**
	 * 认证第一阶段服务端返回JSON解析
	 * 
	 * @param json
	 * @return AuthFirstResult 第一阶段服务端返回对象
	 */
	public static AuthFirstResult getFirstAuthResponse(String json) {
		return JSON.parseObject(json, AuthFirstResult.class);
	}
	
	/**
	 * 应用列表服务端返回信息解析
	 * 
	 * @param json
	 *            服务端返回数据
	 * @return MobileAppListResponse AppServer服务端app列表信息
	 */
	public static MobileAppListResponse getMobileAppResponse(String json) {
		return JSON.parseObject(json, MobileAppListResponse.class);
	}
}
