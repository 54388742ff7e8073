/*
 * Declares environment queries and certificate-path setup for the host app: its package, its
 * storage directories and a platform capability flag. It also declares path checks that throw
 * PNXOSException when storage is unavailable.
 */
package cn.com.talvevo.mctk.os.bussiness;

import cn.com.talvevo.mctk.os.exception.PNXOSException;

public interface ICommon {

	/* 获取app的包名 */
	public String getAppPackage();

	/* 获取ANDROID机器内部存储程序目录 */
	public String getExternalFilPath();

	public boolean isJCE();

	/**
	 * Resolves a storage path; PnxContextWrapper returns a non-empty argument unchanged.
	 */
	public String assignStore(String jit_model_app_path);

	
	/**
	 * 设置安卓的context 供J证书调用
	 */
	public void setAndroidContext();

	/**
	 * 设置证书文件存放路径，调用此接口前请确保存储卡已插入
	 * 
	 * @param jit_model_app_path
	 *            证书文件存放路径
	 * @exception PNXOSException
	 * */
	public void setModulCertFilePath(String jit_model_app_path)
			throws PNXOSException;

	public String getModulCertFilePathByPkg(String pkgName)
			throws PNXOSException;

	/**
	 * 检查存储卡是否可用，不可用时抛出异常
	 * 
	 * @param jit_model_app_path
	 *            证书文件存放路径
	 * @exception PNXOSException
	 * */
	public void setCertFilePath(String jit_model_app_path, String pkg)
			throws PNXOSException;

}
