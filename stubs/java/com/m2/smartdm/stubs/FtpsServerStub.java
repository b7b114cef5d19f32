package com.m2.smartdm.stubs;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * Stand-in for the practice's FTPS server, handed on to Apache FtpServer: explicit TLS (AUTH TLS,
 * protected data channel) on 127.0.0.1, one user with a password, and a home folder where the
 * uploads land. Its key is one it makes for itself with the JDK's keytool at its first start.
 */
public class FtpsServerStub {

	public static final String USER = "dictation";
	public static final String PASSWORD = "upload";

	private final File home;
	private FtpServer server;
	private int port;

	public FtpsServerStub(File dir) {
		this.home = new File(dir, "home");
		home.mkdirs();
	}

	public FtpsServerStub start(int port) throws Exception {
		File keystore = new File(home.getParentFile(), "ftps-key.jks");
		if (!keystore.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-keysize", "2048", "-alias", "ftps", "-dname", "CN=127.0.0.1", "-validity", "3650", "-storetype", "JKS",
					"-keystore", keystore.getPath(), "-storepass", "ftpskey", "-keypass", "ftpskey").inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
		}
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystorePassword("ftpskey");

		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		data.setSslConfiguration(ssl.createSslConfiguration());

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(false);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		this.port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
		return this;
	}

	public int port() {
		return port;
	}

	public File home() {
		return home;
	}

	public void stop() {
		server.stop();
	}
}
