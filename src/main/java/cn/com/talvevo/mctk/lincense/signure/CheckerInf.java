package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

/**
 * One check of the configured licence values; throws when it fails.
 */
public interface CheckerInf {

	void check() throws PNXLicException;
}
