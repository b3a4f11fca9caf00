// Stand-in for the data pack server that the game names (www.datapacks.example), which can't be had here.
// A plain HTTP server on this machine that serves the files under stubs/datapacks/ by path. The game reaches it
// through the JVM's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so a request for
// http://www.datapacks.example/downloads/datapacks.txt is answered with stubs/datapacks/downloads/datapacks.txt.
// Start from the project's root: java stubs/PackServer.java [port [folder]]   (default 8099 stubs/datapacks)
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PackServer {
	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 1 ? args[1] : "stubs/datapacks");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() && !exchange.getRequestURI().getPath().contains("..")
					? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("Pack server on 127.0.0.1:" + port + ", serving " + root.getAbsolutePath());
	}
}
