/*
 * Rejects the license once today's date is later than the configured validity date.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ValidDateChecker implements CheckerInf
{
	private PnxContext mContext;
	
	public ValidDateChecker(PnxContext context)
	{
		this.mContext = context;
	}

	@Override
	public final void check() throws PNXLicException
	{
		String expiredDate  = this.mContext.getLicvalidDate();
		// Both dates are compared as yyyyMMdd integers, which order like the calendar, so the
		// expiry day itself still passes and only later days fail.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String currentDate = dateFormat.format(new Date());
		
		if (TextUtils.isEmpty(expiredDate)) 
		{
			throw new PNXLicException("C0400020");
		}
		
		// A validity date that is not all digits makes parseInt throw NumberFormatException
		// instead of PNXLicException.
		if (Integer.parseInt(currentDate) > Integer.parseInt(expiredDate)) 
		{
			MLog.e(LicUtil.TAG,"currentDate=>"+currentDate+",validDate=>"+expiredDate);
			throw new PNXLicException("C0400018");
		}
	}
 
}
