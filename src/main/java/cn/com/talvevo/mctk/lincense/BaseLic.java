package cn.com.talvevo.mctk.lincense;

import android.os.Looper;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * The licence gate. check() passes only with a licence file for this device that verifies against the vendor key,
 * and, when a signed validity is configured, with that signature verified and the date not passed. Nothing skips a
 * step, and nothing passed is remembered between calls.
 */
public abstract class BaseLic {

	protected PnxContext mContext;

	/** The configured "isL" flag; it is recorded only and changes no check. */
	protected boolean isL;

	/** Whether the licence file exists. */
	abstract boolean isExistLic();

	/** Reads the licence file and verifies its signature; throws when it does not verify. */
	abstract void verifyLic() throws PNXLicException;

	abstract void verifyParam(String ip, int port) throws PNXLicException;

	/** Fetches the licence from the server, verifies it and writes the licence file. */
	abstract void downLoadLic(String ip, int port) throws NetException, PNXLicException;

	/** Checks the configured signed validity, if any; throws when it fails. */
	abstract boolean verifyLicSingure2Date() throws PNXLicException;

	/**
	 * Checks the local licence.
	 *
	 * @throws PNXLicException C0400016 without a licence file; C0400014/21 for a bad file; C0400005-11 when it does
	 *                         not verify for this device; C0400017-20/22 for the configured validity
	 */
	public void check() throws PNXLicException, NetException {
		try {
			// Its result tells only whether a validity is configured: the licence file is needed either way.
			verifyLicSingure2Date();
		} catch (NumberFormatException e) {
			throw new PNXLicException("C0400022", e);
		}
		if (!isExistLic()) {
			throw new PNXLicException("C0400016");
		}
		verifyLic();
	}

	/**
	 * Registers this device: asks the licence server for a licence, stores it once verified, then checks it like
	 * check(). Blocks on the network, so it must not run on the main thread.
	 *
	 * @param cert the caller's certificate; it is logged only, never taken as a licence or a key
	 * @param flag the caller's licence type; logged only
	 * @throws PNXLicException C0400015 on the main thread, C0400000/1 for a bad server address, the server's
	 *                         refusal, or any code of check()
	 * @throws NetException    when the server cannot be reached
	 */
	public void check(String cert, int flag) throws PNXLicException, NetException {
		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
			throw new PNXLicException("C0400015");
		}
		MLog.i(LicUtil.TAG, "register flag=" + flag + ", cert " + (cert == null ? "none" : "given"));
		String ip = mContext.getLicIP();
		int port;
		try {
			port = Integer.parseInt(mContext.getLicPort());
		} catch (NumberFormatException e) {
			throw new PNXLicException("C0400001", e);
		}
		verifyParam(ip, port);
		downLoadLic(ip, port);
		check();
	}
}
