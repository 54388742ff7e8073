package cn.com.talvevo.mctk.thirdca.cert;

public final class R {

	private R() {
	}
}
