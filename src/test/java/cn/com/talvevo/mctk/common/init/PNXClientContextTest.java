/*
 * Robolectric tests for the shared PNXClientContext. They cover its singleton with a changeable
 * bind value, its one-time setup of logging, cache directory and the BC provider, and the licence
 * gate that refuses key-store work before register. They also check register's thread and server
 * errors and how a soft or hard handler is chosen. setUp fetches the instance with bind "0" and
 * closes the gate through BehindGate; tearDown closes it again and restores the locale, since
 * error descriptions are compared in Chinese.
 */
package cn.com.talvevo.mctk.common.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.mctk.BehindGate;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.HardHandler;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.handler.SoftHandler;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.LogConfig;
import cn.com.talvevo.mctk.os.context.PnxContext;

import com.mellavan.omp.stub.LicenceServer;
import com.mellavan.omp.stub.LocalHost;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PNXClientContextTest {

	private PNXClientContext ctx;

	@Before
	public void setUp() throws Exception {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		ctx = PNXClientContext.getInstance(PnxContext.createPnxContext(RuntimeEnvironment.getApplication()), "0");
		BehindGate.close(ctx);
	}

	@After
	public void tearDown() throws Exception {
		BehindGate.close(ctx);
		Locale.setDefault(Locale.US);
	}

	/**
	 * Returns the code and description of a PNXClientException, joined by a space. The
	 * AssertionError from fail is not caught, so the final null is never reached.
	 */
	private static String code(Callable<?> call) throws Exception {
		try {
			call.call();
			fail("no PNXClientException");
		} catch (PNXClientException e) {
			return e.getErrorCode() + " " + e.getErrorDesc();
		}
		return null;
	}

	@Test
	public void getInstanceStartsLoggingSetsStoreAndAddsOneProvider() {
		// A second getInstance returns the same object but takes the new bind value.
		PNXClientContext again = PNXClientContext.getInstance(PnxContext.createPnxContext(RuntimeEnvironment.getApplication()), "1");
		assertSame(ctx, again);
		assertEquals("1", again.getBind());
		assertEquals("com.mellavan.omp", LogConfig.apkPackage);
		// set once, by the first getInstance of the process
		assertTrue(PNXConfigConstant.CACHEDIR, PNXConfigConstant.CACHEDIR.contains("com.mellavan.omp"));
		// Counting providers named "BC" shows getInstance did not register a second one.
		int bc = 0;
		for (Provider p : Security.getProviders()) {
			bc += "BC".equals(p.getName()) ? 1 : 0;
		}
		assertEquals(1, bc);
	}

	@Test
	public void keyStoreIsRefusedAtTheLicenceGate() throws Exception {
		// Without a handler, getHandlerType throws C0000203.
		assertEquals("C0000203 暂未进行初始化", code(() -> ctx.getHandlerType()));
		assertEquals("C0400016 请先调用register接口！", code(() -> {
			ctx.initKeyStore("STORAGEAREA", null);
			return null;
		}));
		assertEquals("C0400016 请先调用register接口！", code(() -> ctx.findKeyType(Arrays.asList("STORAGEAREA", "SDKEY"),
				Arrays.asList("", "FEITIAN_USB_KEY"))));
		// no handler came into being
		assertEquals("C0000203 暂未进行初始化", code(() -> ctx.getHandlerType()));
	}

	@Test
	public void registerIsRefusedByTheLicenceServer() throws Exception {
		// Called from the test thread, register is refused with C0400015, so later calls run on a
		// single worker thread.
		assertEquals("C0400015 请在子线程中运行！", code(() -> {
			ctx.register("cert", 1);
			return null;
		}));
		ExecutorService worker = Executors.newSingleThreadExecutor();
		Callable<String> register = () -> code(() -> {
			ctx.register("cert", 1);
			return null;
		});
		try (LocalHost host = LicenceServer.register(new LocalHost().useAsProxy())) {
			// the licence server address is a setting; the JVM proxy setting leads it to the stand-in on 127.0.0.1
			System.setProperty("mctk.lic.ip", "gateway.example");
			System.setProperty("mctk.lic.port", "443");
			// With a numeric port the call reaches the licence server and fails with the code it
			// returns. A non-numeric port fails earlier with C0400001.
			assertTrue(worker.submit(register).get().startsWith(LicenceServer.CODE + " "));
			System.setProperty("mctk.lic.port", "x");
			assertEquals("C0400001 服务器端口错误！", worker.submit(register).get());
		} finally {
			worker.shutdown();
			System.clearProperty("mctk.lic.ip");
			System.clearProperty("mctk.lic.port");
		}
		// No licence file is left behind after the refused registrations.
		assertFalse(LicUtil.getLicFile(ctx.getContext()).exists());
	}

	@Test
	public void behindTheGateTheSoftHandlerServesItsStore() throws Exception {
		SoftHandler soft = BehindGate.openSoft(ctx);
		assertEquals(HandlerTypeEnum.SOFT, ctx.getHandlerType());
		assertTrue(ctx.getStorageManager() instanceof KeyStoreManager);
		// finalizes drops the soft handler's storage manager, and clearHandler returns the context
		// to the uninitialised C0000203 state.
		ctx.finalizes();
		assertEquals(null, soft.getStorageManager());
		ctx.clearHandler();
		assertEquals("C0000203 暂未进行初始化", code(() -> ctx.getHandlerType()));
	}

	@Test
	public void loadHandlerPicksSoftOrHardByTheKeyStore() throws Exception {
		// A one-element array lets the anonymous subclass record which loader loadHandler called.
		String[] loaded = new String[1];
		PnxBaseContext module = new PnxBaseContext(ctx) {
			@Override
			public ILoadEnv loadSoftHandler(PNXClientContext c) {
				loaded[0] = "soft";
				return null;
			}

			@Override
			public ILoadEnv loadHardHandler(PNXClientContext c) {
				loaded[0] = "hard";
				return null;
			}

			@Override
			public String getVersion() {
				return "test";
			}
		};
		// loadHandler needs a handler on the context and throws C0000203 without one.
		assertEquals("C0000203 暂未进行初始化", code(() -> {
			module.loadHandler(ctx);
			return null;
		}));
		BehindGate.openSoft(ctx);
		module.loadHandler(ctx);
		assertEquals("soft", loaded[0]);
		BehindGate.setHandler(ctx, new HardHandler());
		module.loadHandler(ctx);
		assertEquals("hard", loaded[0]);
	}

	@Test
	public void keyStoreHandlersFailWithoutTheirStore() throws Exception {
		String dir = PNXConfigConstant.CACHEDIR;
		SoftHandler soft = new SoftHandler();
		soft.setContext(ctx.getContext());
		try {
			// CACHEDIR is static and shared by other tests, so it is restored in finally after the
			// empty value makes initialize fail with C0000000.
			PNXConfigConstant.CACHEDIR = "";
			assertEquals("C0000000 初始化证书管理器错误！", code(() -> {
				soft.initialize();
				return null;
			}));
		} finally {
			PNXConfigConstant.CACHEDIR = dir;
		}
		assertNotNull(dir);
	}
}
