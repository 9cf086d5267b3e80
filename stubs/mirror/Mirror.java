// Stand-in for the mirror server mirror.example, which can't be had here: a small HTTP server on
// this machine that serves a folder. /getfilelist.php?dir=D answers a line 'name|size' for each
// file in the folder's D, /<name> sends the file of that name from below the folder.
// start() points the JVM's http.proxyHost and http.proxyPort at it, so that the app's requests
// for mirror.example reach it unchanged.
package mirror;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

public class Mirror {

	public static HttpServer start(File ordner) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			URI uri = ex.getRequestURI();
			byte[] antwort = null;
			if (uri.getPath().equals("/getfilelist.php")) {
				File[] dateien = new File(ordner, uri.getQuery().replaceFirst("^dir=", "")).listFiles(File::isFile);
				if (dateien != null) {
					StringBuilder liste = new StringBuilder();
					for (File d : dateien)
						liste.append(d.getName()).append('|').append(d.length()).append('\n');
					antwort = liste.toString().getBytes();
				}
			} else {
				String name = uri.getPath().substring(1);
				try (Stream<Path> alle = Files.walk(ordner.toPath())) {
					Optional<Path> datei = alle.filter(p -> p.getFileName().toString().equals(name) && Files.isRegularFile(p)).findFirst();
					if (datei.isPresent())
						antwort = Files.readAllBytes(datei.get());
				}
			}
			if (antwort == null)
				ex.sendResponseHeaders(404, -1);
			else {
				ex.sendResponseHeaders(200, antwort.length);
				ex.getResponseBody().write(antwort);
			}
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
