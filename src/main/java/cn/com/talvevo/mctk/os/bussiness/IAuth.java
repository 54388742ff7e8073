/*
 * Declares key-value settings storage under default or caller-chosen names, removal by key, and a
 * device information string.
 */
package cn.com.talvevo.mctk.os.bussiness;

public interface IAuth {

	public void setSettingsParam(String param1, String param2);

	public String getSettingsParam(String param1);

	public void SPUtilPut(String param1, String param2);

	public String SPUtilget(String param1, String param2);

	public void SpUtilRemve(String prefName);

	/* 获取设备信息 */
	public String getAuthDevInfo();

}
