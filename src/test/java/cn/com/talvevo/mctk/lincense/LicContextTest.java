/*
 * Drives LicContext's licence check on a Robolectric device whose ANDROID_ID is fixed in setUp,
 * and LicUtil's parsing and building of the licence server's XML. The check must fail with a
 * different PNXLicException code at each stage: no file, a file that is not a licence, a licence
 * for another hardware id, and a licence for this device with an unsigned signature. tearDown
 * deletes the licence file, so each test starts without one.
 */
package cn.com.talvevo.mctk.lincense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.provider.Settings;

import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.AsniUtil;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicContextTest {

	private PnxContext ctx;

	@Before
	public void setUp() {
		// Fixed before the context is created, so each run sees the same device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"a1b2c3d4");
		ctx = PnxContext.createPnxContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		LicUtil.getLicFile(ctx).delete();
	}

	/**
	 * Returns the code of the PNXLicException thrown by check. fail throws an AssertionError,
	 * which the Exception catch does not intercept, so a passing check ends the test. Any other
	 * exception is rethrown as an AssertionError, and the final return is never reached.
	 */
	private String check() {
		try {
			LicContext.getLincenseContext(ctx).check();
			fail("licence check passed");
		} catch (PNXLicException e) {
			return e.getErrorCode();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return null;
	}

	/**
	 * Writes a licence through AsniUtil with the given hardware id and a signature of 72 zero
	 * bytes, so only the hardware id differs between calls.
	 */
	private void writeLicence(String hardId) {
		Lic lic = new Lic();
		lic.setHardId(hardId);
		lic.setSignature(Base64.getEncoder().encodeToString(new byte[72]));
		AsniUtil.createAsniFile(lic, ctx);
	}

	@Test
	public void licenceFileMustExistBeWellFormedAndVerifyForThisDevice() throws Exception {
		assertEquals("C0400016", check());
		Files.write(LicUtil.getLicFile(ctx).toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
		assertEquals("C0400021", check());
		writeLicence("another-device");
		assertEquals("C0400011", check());
		// this device, but not signed with the vendor key: the file itself is never trusted
		writeLicence(ctx.getDevIDFilter());
		// The written file parses back with this device's id, so the C0400005 below comes from the
		// signature and not from the id.
		assertEquals(ctx.getDevIDFilter(), AsniUtil.parseAsni(ctx).getHardId());
		assertEquals("C0400005", check());
	}

	@Test
	public void serverAnswersAreParsed() throws Exception {
		Lic lic = LicUtil.parseXml(("<licResponse><result>false</result><errorMessage>refused</errorMessage>"
				+ "<data><hardId>h1</hardId><signature>c2ln</signature></data></licResponse>").getBytes(StandardCharsets.UTF_8));
		assertEquals("false refused h1 c2ln", lic.getResult() + " " + lic.getErrorMessage() + " " + lic.getHardId() + " "
				+ lic.getSignature());
		// Empty input must fail with C0400002, and a JSON body, which is not XML, with C0400003.
		for (String[] c : new String[][] { { "", "C0400002" }, { "{\"code\":1}", "C0400003" } }) {
			try {
				LicUtil.parseXml(c[0].getBytes(StandardCharsets.UTF_8));
				fail(c[0]);
			} catch (PNXLicException e) {
				assertEquals(c[1], e.getErrorCode());
			}
		}
		// The request XML must hold this device's id in hardId, directly followed by appPackage.
		String xml = LicUtil.requestXml(ctx);
		assertEquals(true, xml.contains("<hardId>" + ctx.getDevIDFilter() + "</hardId><appPackage>com.mellavan.omp</appPackage>"));
	}
}
