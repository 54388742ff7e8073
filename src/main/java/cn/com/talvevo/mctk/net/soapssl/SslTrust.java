/*
 * Provides an X509TrustManager that delegates every check to the platform's default trust manager,
 * plus a helper that installs it process-wide for HttpsURLConnection. The default manager is
 * looked up once from a TrustManagerFactory initialised with a null KeyStore, which selects the
 * system trust store. It is cached in a static field that all instances share. allowSSL builds a
 * TLS SSLContext around an SslTrust and makes its socket factory the default. isServerTrusted and
 * isClientTrusted turn the check exceptions into booleans.
 */
package cn.com.talvevo.mctk.net.soapssl;

import cn.com.talvevo.mctk.log.config.MLog;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslTrust implements X509TrustManager{
    
    private static String TAG="SslTrust";

	private final static X509Certificate[] _AcceptedIssuers = new X509Certificate[0];

	private static X509TrustManager platformTrustManager;

	/**
	 * Synchronized so the lookup and caching happen once. Any security failure is rethrown as
	 * CertificateException. A factory offering no X509TrustManager also fails, which leaves the
	 * cache null so the next call retries.
	 */
	private static synchronized X509TrustManager getPlatformTrustManager()
			throws CertificateException {
		if (platformTrustManager == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						platformTrustManager = (X509TrustManager) tm;
						break;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			if (platformTrustManager == null) {
				throw new CertificateException("No X509TrustManager available");
			}
		}
		return platformTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		getPlatformTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		getPlatformTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return getPlatformTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// Returns the empty array when no platform manager can be obtained, because this
			// method cannot throw.
			return _AcceptedIssuers;
		}
	}

	private static TrustManager[] trustManagers;  
	/**
	 * 
	 * @description: // 创建一个类似于控制器的模板，使用这个模板我们可以对HttpsURLConnection进行相关属性的设置。
	 * 
	 * @param urlStr
	 * @return void  
	 */
	public static void allowSSL(String urlStr) {  
	    if (trustManagers == null) {  
	        trustManagers = new TrustManager[] { new SslTrust() };  
	    }  
	    
	    // 安装信任管理者，HttpsURLConnection使用系统默认的证书校验。  
	    try {  
	        SSLContext sc = SSLContext.getInstance("TLS");  
	        sc.init(null, trustManagers, new SecureRandom());  
	        // Replaces the default socket factory for every HttpsURLConnection created afterwards
	        // in the process, not only the one for urlStr. Failures here are logged and the method
	        // carries on.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());  
	    } catch (NoSuchAlgorithmException e) {  
	        e.printStackTrace();  
	        MLog.e(TAG, "Ssl_NoSuchAlgorithmException>>>>>>>>>" + e.toString());
	    } catch (KeyManagementException e) {  
	        e.printStackTrace();  
	        MLog.e(TAG, "Ssl_KeyManagementException>>>>>>>>>" + e.toString());
	    }  
	   
	    try {  
	        URL url = new URL(urlStr);  
	        // A non-HTTPS URL makes this cast throw ClassCastException, which the Throwable catch
	        // logs without propagating.
	        HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();  
	        httpsConn.setUseCaches(false);  
	        httpsConn.setDoOutput(true);  
	        httpsConn.setDoInput(true);  
	    } catch (Throwable e) {  
	        e.printStackTrace();  
	        MLog.e(TAG, "Ssl_Throwable>>>>>>>>>" + e.toString());
	    }  
	}
	
	/**
	 * 
	 * Description: 验证服务端的证书是否可信任
	 * @param chain
	 * @return
	 */
	public boolean isServerTrusted(X509Certificate[] chain) {
		if (chain == null || chain.length == 0) {
			return false;
		}
		try {
			// authType is taken from the leaf certificate's public key algorithm, e.g. an RSA key
			// gives "RSA". A rejected chain yields false instead of an exception.
			checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	/**
	 * 
	 * Description: 验证客户端的证书是否可信任
	 * @param chain
	 * @return 
	 */
	public boolean isClientTrusted(X509Certificate[] chain) {
		if (chain == null || chain.length == 0) {
			return false;
		}
		try {
			checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}
	
}
