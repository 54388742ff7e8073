/*
 * A facade that presents one object for IPnxContext, ICrypto, IAuth, ICert, ICommon, ILic,
 * INetwork and ILog, built from an Android Context. Apart from getOS, which answers "Android"
 * itself, each method forwards its arguments unchanged to a PnxContextWrapper created in the
 * constructor and returns its result. Behaviour, exceptions and storage therefore all come from
 * the wrapper.
 */
package cn.com.talvevo.mctk.os.context;

import android.content.Context;

import cn.com.talvevo.mctk.os.bussiness.IAuth;
import cn.com.talvevo.mctk.os.bussiness.ICert;
import cn.com.talvevo.mctk.os.bussiness.ICommon;
import cn.com.talvevo.mctk.os.bussiness.ICrypto;
import cn.com.talvevo.mctk.os.bussiness.ILic;
import cn.com.talvevo.mctk.os.bussiness.ILog;
import cn.com.talvevo.mctk.os.bussiness.INetwork;
import cn.com.talvevo.mctk.os.exception.PNXOSException;

import java.io.File;
import java.io.InputStream;

public class PnxContext implements IPnxContext, ICrypto, IAuth, ICert, ICommon, ILic, INetwork, ILog {

	private Context mContext;
	/**
	 * Receives every forwarded call. The only constructor that sets it is the one taking a
	 * Context, which is reached through createPnxContext.
	 */
	private PnxContextWrapper pnxContextWrapper;

	/**
	 * Returns a new instance on every call. Instances do not share a wrapper, though settings
	 * written through them land in the same preference files.
	 */
	public static PnxContext createPnxContext(Context mcontext){
		return new PnxContext(mcontext);
	}

	@Override
	public void setSettingsParam(String param1, String param2) {
		pnxContextWrapper.setSettingsParam(param1, param2);
	}

	@Override
	public String getSettingsParam(String param1) {
		return pnxContextWrapper.getSettingsParam(param1);
	}

	@Override
	public void SPUtilPut(String param1, String param2) {
		pnxContextWrapper.SPUtilPut(param1, param2);
	}

	@Override
	public String SPUtilget(String param1, String param2) {
		return pnxContextWrapper.SPUtilget(param1, param2);
	}

	@Override
	public void SpUtilRemve(String s) {
		pnxContextWrapper.SpUtilRemve(s);
	}

	@Override
	public String getAuthDevInfo() {
		return pnxContextWrapper.getAuthDevInfo();
	}

	/**
	 * The overloads with a file-name argument target a caller-named preference file instead of the
	 * default one used by the two-argument setSettingsParam.
	 */
	@Override
	public void setSettingsParam(String param1, String param2, String param3) {
		pnxContextWrapper.setSettingsParam(param1, param2, param3);
	}

	@Override
	public String getSettingsParam(String param1, String param2) {
		return pnxContextWrapper.getSettingsParam(param1, param2);
	}

	@Override
	public void clearSettingsParam(String param1) {
		pnxContextWrapper.clearSettingsParam(param1);
	}

	/***********************************
	 * ICommon
	 **********************************/

	/* 获取app的包名 */
	public String getAppPackage() {
		return pnxContextWrapper.getAppPackage();
	}

	/* 获取ANDROID机器内部存储程序目录 */
	public String getExternalFilPath() {
		return pnxContextWrapper.getExternalFilPath();
	}
	
	@Override
	public boolean isJCE() {
		return pnxContextWrapper.isJCE();
	}

	public String assignStore(String jit_model_app_path){
		// Returns the argument when it is non-empty, otherwise a default storage directory chosen
		// by the wrapper.
		return pnxContextWrapper.assignStore(jit_model_app_path);
	}

	@Override
	public void setAndroidContext() {
		pnxContextWrapper.setAndroidContext();
	}

	@Override
	public void setModulCertFilePath(String s) throws PNXOSException {
		// Throws PNXOSException with code C0000116 when external storage is not mounted, and the
		// path is then left unset.
		pnxContextWrapper.setModulCertFilePath(s);
	}

	@Override
	public String getModulCertFilePathByPkg(String s) throws PNXOSException {
		// The result depends on the context registered by setAndroidContext, so call that first;
		// the wrapper falls back to a path built from the storage root.
		return pnxContextWrapper.getModulCertFilePathByPkg(s);
	}

	@Override
	public void setCertFilePath(String s, String s2) throws PNXOSException {
		pnxContextWrapper.setCertFilePath(s, s2);
	}

	@Override
	public String getDevIDFilter() {
		return pnxContextWrapper.getDevIDFilter();
	}

	@Override
	public File getAnsiFile() {
		return pnxContextWrapper.getAnsiFile();
	}

	@Override
	public byte[] getLicData() {
		return pnxContextWrapper.getLicData();
	}

	@Override
	public String getLicIP() {
		return pnxContextWrapper.getLicIP();
	}

	@Override
	public String getLicPort() {
		return pnxContextWrapper.getLicPort();
	}

	@Override
	public String getLicvalidDate() {
		return pnxContextWrapper.getLicvalidDate();
	}

	@Override
	public String getLicSignure() {
		return pnxContextWrapper.getLicSignure();
	}

	@Override
	public boolean licISL() {
		return pnxContextWrapper.licISL();
	}

	private PnxContext(){

	}

	private PnxContext(Context mContext) {
		this.mContext = mContext;
		pnxContextWrapper = new PnxContextWrapper(mContext);
	}

	/***********************************
	 * IPnxContext
	 **********************************/

	@Override
	public String getOS() {
		return "Android";
	}

	@Override
	public String[] getWebCertList() {
		return pnxContextWrapper.getWebCertList();
	}

	@Override
	public InputStream getInputStreamByName(String certName) {
		// Yields null when the named entry under the jitcert resources cannot be read.
		return pnxContextWrapper.getInputStreamByName(certName);
	}

	@Override
	public String getLocalPath() {
		return pnxContextWrapper.getLocalPath();
	}

	@Override
	public String getLocalPath(String name) {
		return pnxContextWrapper.getLocalPath(name);
	}

	@Override
	public void initLog() {
		pnxContextWrapper.initLog();
	}
}
