package cn.com.talvevo.mctk;

import android.content.Context;
import android.os.Environment;

import cn.com.talvevo.android.ida.util.pki.cipher.param.LoginKeyInfo;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.handler.HardHandler;
import cn.com.talvevo.mctk.common.handler.IInitHandler;
import cn.com.talvevo.mctk.common.handler.SoftHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.os.context.PnxContext;

import com.mellavan.omp.utils.FileUtil;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Test helper only: puts the client context in the state a passing licence check leaves in initKeyStore (its
 * key-store handler created and initialised), without any licence. Main code has no way to do this.
 */
public final class BehindGate {

	private BehindGate() {
	}

	/** Sets the client context's key-store handler, as initKeyStore does once the licence check passed. */
	public static void setHandler(PNXClientContext ctx, IInitHandler handler) throws Exception {
		Field f = PNXClientContext.class.getDeclaredField("keyStoreHandler");
		f.setAccessible(true);
		f.set(ctx, handler);
	}

	/** An initialised soft key store ("STORAGEAREA"), set on the client context. */
	public static SoftHandler openSoft(PNXClientContext ctx) throws Exception {
		return open(ctx, new SoftHandler());
	}

	private static <H extends IInitHandler> H open(PNXClientContext ctx, H handler) throws Exception {
		handler.setContext(ctx.getContext());
		ctx.getContext().setAndroidContext();
		handler.initialize();
		setHandler(ctx, handler);
		return handler;
	}

	/** A client context with an initialised soft key store, modules reset and the files of its CACHEDIR deleted. */
	public static PNXClientContext openEmptySoft(Context android) throws Exception {
		PNXClientContext ctx = PNXClientContext.getInstance(PnxContext.createPnxContext(android), "0");
		openSoft(ctx);
		ctx.reset();
		File[] files = new File(PNXConfigConstant.CACHEDIR).listFiles(File::isFile);
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
		return ctx;
	}

	/** An initialised card key store ("SDKEY", the stand-in card), set on the client context. */
	public static HardHandler openCard(PNXClientContext ctx) throws Exception {
		return open(ctx, new HardHandler());
	}

	/**
	 * For MCTKUtils: the state a passing findKeyType leaves (an empty soft key store under
	 * &lt;external&gt;/Download/Mctk, its mode chosen, modules reset). Close with {@link #closeMctk}.
	 */
	public static PNXClientContext openMctk(Context android) throws Exception {
		PNXClientContext core = PNXClientContext.getInstance(PnxContext.createPnxContext(android), "0");
		File store = new File(Environment.getExternalStorageDirectory(), "Download/Mctk");
		FileUtil.DeleteFolder(store.getPath());
		PNXConfigConstant.CACHEDIR = store.getPath();
		openSoft(core);
		LoginKeyInfo.getInstance().setMode("STORAGEAREA");
		LoginKeyInfo.getInstance().setInitStatus(true);
		core.reset();
		return core;
	}

	public static void closeMctk(PNXClientContext core) {
		close(core);
		LoginKeyInfo.remove();
	}

	/** Back to the state before any initKeyStore. */
	public static void close(PNXClientContext ctx) {
		ctx.clearHandler();
	}
}
