/*
 * Builds an in-memory trust store from the JDK's default trusted issuers plus the bundled
 * cert/cftcard.cer. It then makes that store the process default for SSLContext and
 * HttpsURLConnection. Any failure is only logged.
 */
package com.veldanex.server.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * 信任插件自带的服务器证书(cert/cftcard.cer)：与 JDK 的信任证书一起放入本进程的默认 SSL 上下文，不改动 JDK 的 cacerts
 */
@SuppressWarnings("restriction")
public class CacertsUtil {

	public static void importCftcard2Cacerts() {
		try (InputStream in = CacertsUtil.class.getResourceAsStream("/cert/cftcard.cer")) {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initializes an empty keystore. Entries cannot be set on a keystore
			// that was never loaded.
			trustStore.load(null, null);
			TrustManagerFactory jdkFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null keystore makes the factory use the JDK's default trust material. Its issuers
			// are copied below so that servers already trusted stay trusted.
			jdkFactory.init((KeyStore) null);
			int i = 0;
			for (TrustManager tm : jdkFactory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
						// Aliases jdk0, jdk1 and so on keep each entry distinct, since setting an
						// existing alias would replace its certificate.
						trustStore.setCertificateEntry("jdk" + i++, cert);
					}
				}
			}
			Certificate cftcard = CertificateFactory.getInstance("X.509").generateCertificate(in);
			trustStore.setCertificateEntry("cftcard", cftcard);

			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, factory.getTrustManagers(), null);
			// Sockets and factories created after this point use the new context.
			SSLContext.setDefault(context);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			// setDefault runs only after every earlier step succeeds, so a failure before it
			// leaves the previous defaults in place.
			WorkbenchPlugin.log("导入服务器证书出错", e);
		}
	}
}
