package cn.com.talvevo.mctk.os.bussiness;

import java.io.File;

/**
 * Platform services of the licence: the device id the licence is bound to, the folder of the licence file and the
 * licence configuration.
 */
public interface ILic {

	public String getDevIDFilter();

	public File getAnsiFile();

	public byte[] getLicData();

	public String getLicIP();

	public String getLicPort();

	public String getLicvalidDate();

	public String getLicSignure();

	public boolean licISL();
}
