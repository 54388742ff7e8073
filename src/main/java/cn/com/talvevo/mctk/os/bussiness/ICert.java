package cn.com.talvevo.mctk.os.bussiness;

import java.io.InputStream;

/**
 * Platform services of the certificate module: named preference files and the bundled certificates.
 */
public interface ICert {

	public void setSettingsParam(String key, String val, String prefFileName);

	public String getSettingsParam(String key, String prefFileName);

	public void clearSettingsParam(String prefFileName);

	/** Names of the certificates bundled with the app (assets folder "jitcert"). */
	public String[] getWebCertList();

	/** A bundled certificate by name, or null. */
	public InputStream getInputStreamByName(String certName);
}
