/*
 * Checks that error codes resolve to text in the language of the JVM default locale, through
 * LocalUtil.getDec and through the descriptions and messages of PNXClientException and
 * PNXLicException, and that unknown or null codes give an empty string.
 */
package cn.com.talvevo.mctk.internationalization;

import static org.junit.Assert.assertEquals;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class LocalUtilTest {

	@After
	public void restore() {
		// Runs after every test, so a locale set inside one test does not leak into the next.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void codesGiveTheirTextInTheDeviceLanguage() {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		assertEquals("暂未进行初始化", new PNXClientException("C0000203").getErrorDesc());
		// getMessage puts the code in square brackets before the text, with one space between
		// them.
		assertEquals("[C0400018] lic已过期,请联系商务!", new PNXLicException("C0400018").getMessage());
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		assertEquals("密码错误", LocalUtil.getDec("C0000202"));
		Locale.setDefault(Locale.ENGLISH);
		assertEquals("Password error.", new PNXClientException("C0000202").getErrorDesc());
		// The expected English text is taken from EnProvider itself, so this line does not depend
		// on its wording.
		assertEquals(new EnProvider().getMsg("C0400016"), new PNXLicException("C0400016").getErrorDesc());
	}

	@Test
	public void unknownCodesHaveNoTextAndDoNotThrow() {
		assertEquals("", LocalUtil.getDec("X123"));
		assertEquals("", LocalUtil.getDec(null));
		// a server code passed on with an empty text
		PNXLicException e = new PNXLicException("S-17", "");
		assertEquals("", e.getErrorDesc());
		// With an empty description, the message is still the bracketed code followed by its
		// trailing space.
		assertEquals("[S-17] ", new PNXClientException(e.getErrorCode(), e.getErrorDesc()).getMessage());
	}
}
