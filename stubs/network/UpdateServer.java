/*
 * Stand-in for the maker's web server (it can't be had here): a plain HTTP server on this machine (127.0.0.1,
 * a free port) that serves the files of one folder as its web root. The app asks it for
 * /img/cms/software/posledni_apk.txt (the version file) and /img/cms/software/<package file> once the app's
 * setting gc_server_aktualizaci in apidi.cfg is set to address(). A file that is not there gets 404.
 */
package network;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServer {

	private final HttpServer server;

	/** Starts serving the files below folder. */
	public UpdateServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	/** The value for the setting gc_server_aktualizaci: "http://127.0.0.1:<port>". */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
