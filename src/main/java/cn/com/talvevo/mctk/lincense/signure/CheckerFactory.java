/*
 * Chooses which license date checks to run from the validity date and the date signature that the
 * context holds.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckerFactory
{
	public static final List<CheckerInf> getCheckerList(PnxContext ctx) throws PNXLicException
	{
		String mContval = ctx.getLicvalidDate();
		String signature = ctx.getLicSignure();
		
		// Both values must be set together. A date without a signature raises C0400019, and a
		// signature without a date raises C0400020. Both empty yields null.
		if (!TextUtils.isEmpty(mContval) &&TextUtils.isEmpty(signature)) 
		{
			MLog.e(LicUtil.TAG,"C0400019");
			throw new PNXLicException("C0400019");
			
		}
		
		if (TextUtils.isEmpty(mContval) &&!TextUtils.isEmpty(signature)) 
		{
			MLog.e(LicUtil.TAG,"C0400020");
			throw new PNXLicException("C0400020");
			
		}
		
		if (!TextUtils.isEmpty(mContval) &&!TextUtils.isEmpty(signature)) 
		{
			// The signature checker is added first, so the date is authenticated before it is
			// compared with today.
			List<CheckerInf> dateCheckers = new ArrayList<CheckerInf>();
			SignatureChecker dateChecker = new SignatureChecker(ctx);
			ValidDateChecker dateChecker2 = new ValidDateChecker(ctx);
			dateCheckers.add(dateChecker);
			dateCheckers.add(dateChecker2);
			return dateCheckers;
		}
		
		
		return null;
	}
}
