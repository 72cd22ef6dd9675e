/*
 * Serves a small body and a 404 from a local HttpServer on a free port, then checks that
 * HttpDownload.download returns 0 and writes the exact bytes of the body. It also checks that an
 * HTTP error or a stopped server returns -1 and leaves no file behind. The server is created
 * before each test and stopped after it.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
	private static final byte[] BODY = "firmware image".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 asks for its default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/fw.zip", ex -> {
			// The length is declared in advance so the client gets a fixed-length body.
			ex.sendResponseHeaders(200, BODY.length);
			OutputStream out = ex.getResponseBody();
			out.write(BODY);
			out.close();
		});
		server.createContext("/missing.zip", ex -> {
			// A length of -1 sends the 404 with no body at all.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		// The base URL is built from the port the server actually bound to.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void savesTheBody() throws Exception {
		File file = new File(tmp.getRoot(), "fw.zip");
		assertEquals(0, HttpDownload.download(base + "/fw.zip", file.getPath()));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void reportsHttpErrorsAndUnreachableHosts() throws Exception {
		File file = new File(tmp.getRoot(), "fw.zip");
		assertEquals(-1, HttpDownload.download(base + "/missing.zip", file.getPath()));
		assertFalse(file.exists());
		// Stopping the server makes the next download fail to connect at all, rather than get an
		// HTTP error.
		server.stop(0);
		assertEquals(-1, HttpDownload.download(base + "/fw.zip", file.getPath()));
		assertFalse(file.exists());
	}
}
