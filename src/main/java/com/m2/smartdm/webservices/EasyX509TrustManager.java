/*
 * X509TrustManager whose server-certificate check is handed to the platform's default trust
 * manager. getDefaultTrustManager builds that manager on first use from a TrustManagerFactory with
 * the default algorithm and the system keystore, keeps the first X509TrustManager offered, and
 * reuses it on later calls.
 */
package com.m2.smartdm.webservices;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager
{

	private X509Certificate[] acceptedIssuers = null;

	private X509TrustManager defaultTrustManager;

	// platform trust manager used to validate server certificate chains
	private X509TrustManager getDefaultTrustManager() throws CertificateException
	{
		if (defaultTrustManager == null)
		{
			try
			{
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory load the platform's default set of trusted
				// certificates.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers())
				{
					if (manager instanceof X509TrustManager)
					{
						defaultTrustManager = (X509TrustManager) manager;
						break;
					}
				}
			}
			catch (GeneralSecurityException e)
			{
				throw new CertificateException(e);
			}
			// Reached when the factory offered no X509TrustManager; throwing here makes the server
			// check reject the chain instead of letting it pass.
			if (defaultTrustManager == null)
			{
				throw new CertificateException("No default X509TrustManager available");
			}
		}
		return defaultTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException 
	{


	}

	public void checkClientTrusted(javax.security.cert.X509Certificate[] certificates, String authType) throws javax.security.cert.CertificateException {


	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException 
	{
		// Any CertificateException from the platform check propagates to the caller, which fails
		// the TLS handshake.
		getDefaultTrustManager().checkServerTrusted(chain, authType);
	}

	public void checkServerTrusted(javax.security.cert.X509Certificate[] certificates, String authType) throws javax.security.cert.CertificateException {


	}

	@Override
	public X509Certificate[] getAcceptedIssuers() 
	{
		return acceptedIssuers;
	}

}
