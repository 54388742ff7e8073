/*
 * Implements the business interfaces on top of an Android Context, mostly by delegating to static
 * helpers. Preferences and SPUtil handle settings, DeviceUtil and DevUtil device data, and
 * PKIConstant the certificate path and context. PropertiesUtil supplies licence values and
 * ResourceUtils the bundled certificates under "jitcert". Storage-related methods inspect
 * Environment's external storage state, either throwing PNXOSException with code C0000116 when it
 * is not mounted or falling back to other directories. The Context passed to the constructor, or
 * later to setContext, serves every context-dependent call.
 */
package cn.com.talvevo.mctk.os.context;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.android.ida.util.pki.util.StorageUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.bussiness.IAuth;
import cn.com.talvevo.mctk.os.bussiness.ICert;
import cn.com.talvevo.mctk.os.bussiness.ICommon;
import cn.com.talvevo.mctk.os.bussiness.ICrypto;
import cn.com.talvevo.mctk.os.bussiness.ILic;
import cn.com.talvevo.mctk.os.bussiness.ILog;
import cn.com.talvevo.mctk.os.bussiness.INetwork;
import cn.com.talvevo.mctk.os.bussiness.auth.Preferences;
import cn.com.talvevo.mctk.os.bussiness.auth.SPUtil;
import cn.com.talvevo.mctk.os.bussiness.lic.PropertiesUtil;
import cn.com.talvevo.mctk.os.exception.PNXOSException;
import cn.com.talvevo.mctk.os.util.DeviceUtil;
import cn.com.talvevo.mctk.os.util.ResourceUtils;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class PnxContextWrapper  implements ICrypto, IAuth, ICert, ICommon, ILic, INetwork, ILog {

	private static PnxContextWrapper pnxContextWrapper ;

	private PnxContextWrapper(){
		super();
	}

	private Context mcontext ;

	protected PnxContextWrapper(Context context){
		super();
		mcontext = context;
	}

	public void setContext(Context context){
		mcontext = context;
	}

	/***********************************
	 *              IAuth
	 **********************************/

	@Override
	public void setSettingsParam(String param1, String param2) {
		// Uses the default preference file of Preferences; the three-argument form below names the
		// file explicitly.
		Preferences.setSettingsParam(param1, param2, mcontext);
	}

	@Override
	public void setSettingsParam(String key, String val, String prefFileName) {
		Preferences.setSettingsParam(key, val,mcontext,prefFileName);
	}

	@Override
	public String getSettingsParam(String key, String prefFileName) {
		return Preferences.getSettingsParam(key,mcontext,prefFileName);
	}

	@Override
	public void clearSettingsParam(String prefFileName) {
		Preferences.clear(mcontext,prefFileName);
	}

	@Override
	public String getSettingsParam(String param1) {
		return Preferences.getSettingsParam(param1, mcontext);
	}

	@Override
	public void SPUtilPut(String param1, String param2) {
		SPUtil.put(mcontext, param1, param2);
	}

	@Override
	public String SPUtilget(String param1, String defaultObject) {
		// Reads from SPUtil's default file with a String default. A stored non-string value makes
		// SharedPreferences throw ClassCastException, and a null default returns null.
		return (String) SPUtil.get(mcontext, param1, defaultObject);
	}

	@Override
	public void SpUtilRemve(String key) {
		SPUtil.remove(mcontext, key);
	}

	/* 获取设备信息 */
	@Override
	public String getAuthDevInfo(){
		return DeviceUtil.getInstance(mcontext).getDeviceInfo();
	}


	/***********************************
	 *   ICommon
	 **********************************/


	/* 获取app的包名 */
	public String getAppPackage(){
		return mcontext.getPackageName();
	}

	/* 获取ANDROID机器内部存储程序目录 */
	public String getExternalFilPath(){
		// Assumes getExternalFilesDir(null) returns a directory; getAnsiFile and assignStore are
		// the variants that fall back when it returns null.
		return mcontext.getExternalFilesDir(null).getPath();
	}

	@Override
	public boolean isJCE() {
		// API level 28 corresponds to Android 9; earlier releases report false.
		if(Build.VERSION.SDK_INT>=28){
			return true;
		}
		return false;
	}

	/**
	 * 设置默认存储路径优先级，外部存储不可用->android系统默认存储目录
	 */
	public String assignStore(String jit_model_app_path){
		// Only an empty or null path is replaced. Mounted external storage gives the app's
		// external files directory, or StorageUtil's path if that is null, while unmounted storage
		// gives the internal files directory. A non-empty path is returned unchanged.
		if(TextUtils.isEmpty(jit_model_app_path)){
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				File ansiFile = mcontext.getExternalFilesDir(null);
				jit_model_app_path = ansiFile != null?ansiFile.getPath():StorageUtil.getExternalStorageAppFilesFile(mcontext).getPath();
			} else {
				jit_model_app_path = mcontext.getFilesDir().getPath();
			}
		}
		return jit_model_app_path;
	}

	@Override
	public void setAndroidContext() {
		PKIConstant.setAndroidContext(mcontext);
	}

	@Override
	public void setModulCertFilePath(String jit_model_app_path) throws PNXOSException{
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        // The check comes before PKIConstant is updated, so on failure the previous path stays in
        // effect.
        if (!isMounted) {
			MLog.i("MCTK_LOG_OS", "external storage is not available, certificate store will use internal storage");
			throw new PNXOSException("C0000116", "无 sd外部存储，无法设置路径");
		} else {
			MLog.i("MCTK_LOG_OS", "external storage available,certificate store will use the SD card");
		}
		PKIConstant.setJitModelAppPath(jit_model_app_path);
	}

	public String getModulCertFilePathByPkg(String pkg) throws PNXOSException {
		String jit_model_app_path ="";
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (!isMounted) {
			MLog.e("MCTK_LOG_OS", "external storage is not available, certificate store will use internal storage");
			throw new PNXOSException("C0000116", "无 sd存储，无法设置路径");
		} else {
			MLog.e("MCTK_LOG_OS", "external storage available,certificate store will use the SD card");
		}
		boolean readPriError = true ;
		try{
			// E.g. with own package com.a, "/storage/emulated/0/Android/data/com.a/files" becomes
			// ".../com.b/files" for pkg com.b. The replaced name is taken from the context
			// registered with PKIConstant, so setAndroidContext must have run first.
			jit_model_app_path = getExternalFilPath();
			if (jit_model_app_path.indexOf(mcontext.getPackageName()) > 0) {
				jit_model_app_path = jit_model_app_path.replace(PKIConstant.getAndroidContext().getPackageName(), pkg);
				readPriError = false;
			}
		}catch(Exception e){
			MLog.e("MCTK_LOG_OS", "getModulCertFilePathByPkg", e);
			readPriError = true;
		}
		// Reached when the package name is absent from the path or any step threw. The path is
		// then built from the external storage root, e.g. "<root>/Android/data/com.b/files".
		if(readPriError){
			jit_model_app_path = String.format("%s/Android/data/%s/files",Environment.getExternalStorageDirectory().getAbsolutePath().trim(), pkg);
		}
		return jit_model_app_path;
	}

	@Override
	public void setCertFilePath(String jit_model_app_path, String pkg ) throws PNXOSException{
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		// Only the mount state is checked; nothing is stored.
		if (!isMounted) {
			throw new PNXOSException("C0000116", "无 sd存储，无法设置路径");
		}
	}


	@Override
	public String getDevIDFilter() {
		return DevUtil.getDevIDFilter(mcontext);
	}

	@Override
	public File getAnsiFile(){
		File ansiFile = mcontext.getExternalFilesDir(null);
		// Falls back to StorageUtil's external files location when the platform returns null.
		return ansiFile != null?ansiFile:StorageUtil.getExternalStorageAppFilesFile(mcontext);
	}

	/* LIC相关 */

	@Override
	public byte[] getLicData() {
		return PropertiesUtil.getLicData();
	}


	@Override
	public String getLicIP() {
		return PropertiesUtil.getIP();
	}


	@Override
	public String getLicPort() {
		return PropertiesUtil.getPort();
	}


	@Override
	public String getLicvalidDate() {
		return PropertiesUtil.getvalidDate();
	}


	@Override
	public String getLicSignure() {
		return PropertiesUtil.getSignature();
	}


	@Override
	public boolean licISL() {
		return PropertiesUtil.isL();
	}


	@Override
	public String[] getWebCertList() {
		// Lists the entries under the "jitcert" resource directory via ResourceUtils.
		ResourceUtils utils = new ResourceUtils(mcontext.getResources(), "jitcert", true);
		String[] results = utils.getFiles();
		return results;
	}

	@Override
	public InputStream getInputStreamByName(String certName) {
		ResourceUtils utils = new ResourceUtils(mcontext.getResources(), "jitcert", true);
		try {
			return utils.getDataByFileName(mcontext.getResources(), "jitcert" + File.separator + certName);
		} catch (IOException e) {
			// Read failures are printed and reported as a null stream.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getLocalPath() {
		return mcontext.getExternalFilesDir(null).getAbsolutePath();
	}

	@Override
	public String getLocalPath(String name) {
		// Builds "<external storage root>/mctklog/<name>", e.g. name "a.log" gives
		// ".../mctklog/a.log". Unlike the no-argument form, it ignores the app's files directory.
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		sb.append(File.separator);
		sb.append("mctklog");
		sb.append(File.separator);
		sb.append(name);
		return sb.toString();
	}

	@Override
	public void initLog() {
	}
}
