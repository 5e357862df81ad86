package com.dorvetix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test fixture: a fresh copy of stubs/mailserver in target/mailserver and one embedded Jetty on
 * src/main/webapp per JVM, plus HTTP helpers that keep the session cookie.
 */
public class JettyFixture {
	/**
	 * Non-null once started; start returns early after the first call, so all test classes in the
	 * JVM share one running webapp.
	 */
	public static Server server = null;
	public static int port = 0;
	public static String cookie = "";

	public static class Resp {
		public int status;
		public String location;
		public String body;

		/** The redirect target relative to the context root, e.g. "info/loginfail.html". */
		public String target() throws Exception {
			if (location == null) return null;
			return new URL(new URL("http://127.0.0.1/"), location).getFile().substring(1);
		}
	}

	public static synchronized void start() throws Exception {
		if (server != null) return;
		File root = root();
		// The tree is wiped and recopied so each JVM starts from the stub files, not from what an
		// earlier run wrote.
		deleteDir(root);
		copyDir(new File("stubs/mailserver"), root);
		// a JVM of its own may run the tree in another USER_AUTH_TYPE (pom.xml's second surefire run)
		String auth = System.getProperty("fixture.userauthtype");
		if (auth != null) {
			File conf = new File(root, "conf/webmail.conf");
			String s = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
			// The multiline pattern replaces every USER_AUTH_TYPE line before the webapp reads the
			// file; fixture.userauthtype=AUTHCENTER gives USER_AUTH_TYPE=AUTHCENTER.
			Files.write(conf.toPath(), s.replaceAll("(?m)^USER_AUTH_TYPE=.*$", "USER_AUTH_TYPE=" + auth).getBytes("UTF-8"));
		}

		QueuedThreadPool pool = new QueuedThreadPool();
		// Daemon threads let the JVM exit without stopping the server.
		pool.setDaemon(true);
		Server s = new Server(pool);
		ServerConnector conn = new ServerConnector(s);
		conn.setHost("127.0.0.1");
		// Port 0 takes a free port; the real one is read back after start.
		conn.setPort(0);
		s.addConnector(conn);

		WebAppContext ctx = new WebAppContext();
		ctx.setResourceBase(new File("src/main/webapp").getAbsolutePath());
		ctx.setContextPath("/");
		// Parent-first loading makes the webapp use the test classpath's classes, the same ones
		// the tests load.
		ctx.setParentLoaderPriority(true);
		// JSP support of apache-jsp without annotation scanning
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		s.setHandler(ctx);
		s.start();
		port = conn.getLocalPort();
		server = s;
	}

	public static File root() {
		return new File("target/mailserver");
	}

	public static Resp login() throws Exception {
		cookie = "";
		return post("mailmain?type=login", "uid", "postmaster", "pwd", "postmaster", "domain", "root");
	}

	public static Resp get(String path) throws Exception {
		return send("GET", path, null, null);
	}

	/** Form post; params are name, value pairs. */
	public static Resp post(String path, String... params) throws Exception {
		StringBuffer sb = new StringBuffer();
		// Params are read in pairs; an odd last name without a value is ignored.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return send("POST", path, "application/x-www-form-urlencoded; charset=UTF-8", sb.toString().getBytes("UTF-8"));
	}

	/** multipart/form-data post of one file plus name, value pairs. */
	public static Resp multipart(String path, String fileField, String fileName, byte[] data, String... params) throws Exception {
		String boundary = "----fixture" + System.nanoTime();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < params.length; i += 2) {
			// Names and values are written as they are, without quoting or escaping.
			bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n"
					+ params[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		if (fileField != null) {
			bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			bo.write(data);
			bo.write("\r\n".getBytes("UTF-8"));
		}
		bo.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return send("POST", path, "multipart/form-data; boundary=" + boundary, bo.toByteArray());
	}

	static Resp send(String method, String path, String contentType, byte[] body) throws Exception {
		URL u = new URL("http://127.0.0.1:" + port + (path.startsWith("/") ? "" : "/") + path);
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		// Redirects aren't followed, so tests can check the status and Location themselves.
		c.setInstanceFollowRedirects(false);
		c.setUseCaches(false);
		c.setRequestMethod(method);
		if (cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
		}
		Resp r = new Resp();
		r.status = c.getResponseCode();
		r.location = c.getHeaderField("Location");
		for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
			if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) continue;
			for (String v : e.getValue()) {
				// Only the name=value part of JSESSIONID is kept; its attributes after ';' are
				// dropped.
				if (v.startsWith("JSESSIONID=")) cookie = v.indexOf(';') < 0 ? v : v.substring(0, v.indexOf(';'));
			}
		}
		// For statuses of 400 and above the body is on the error stream, which may be null.
		InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
			in.close();
		}
		r.body = new String(bo.toByteArray(), "UTF-8");
		return r;
	}

	static void deleteDir(File f) {
		File[] fs = f.listFiles();
		if (fs != null) for (int i = 0; i < fs.length; i++) deleteDir(fs[i]);
		f.delete();
	}

	/** The .keep files only hold empty directories in git; the run tree does not get them. */
	static void copyDir(File src, File dst) throws Exception {
		dst.mkdirs();
		File[] fs = src.listFiles();
		if (fs == null) return;
		for (int i = 0; i < fs.length; i++) {
			File t = new File(dst, fs[i].getName());
			if (fs[i].isDirectory()) {
				copyDir(fs[i], t);
			} else if (!fs[i].getName().equals(".keep")) {
				InputStream in = new FileInputStream(fs[i]);
				OutputStream out = new FileOutputStream(t);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				in.close();
				out.close();
			}
		}
	}
}
