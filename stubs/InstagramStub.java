// A stand-in for instagram.com and for the shop's Buy page (http://shop.example/Buy.html), for machines
// with no internet. It is neither of them: it serves pages shaped as Main reads them, all computed from
// a profiles folder and the request. A profile is a folder <profiles>/<user> holding its media files
// (.jpg, .mp4) and posts.txt, one line a post, newest first: "<file> <likes> <comments>". A file named
// "private" in it makes the profile private. The shop sells nothing and gives no validation code.
// Run from the project root, after prepare.sh: java stubs/InstagramStub.java [port] [profiles folder];
// reach it directly or as the HTTP and HTTPS proxy.
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InstagramStub
{
	static final int PAGE = 3; //posts that come with the page, and with each "Load more"
	static Path profiles;

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		profiles = Paths.get(args.length > 1 ? args[1] : "stubs/profiles");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", InstagramStub::handle);
		server.start();
		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
		keys.init(java.security.KeyStore.getInstance(new File("target/stub.p12"), password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		//The port takes direct and proxy requests and hands each connection on to the server above; a CONNECT
		//(https through the proxy) is answered, then its connection is decrypted with the stand-in's certificate
		try(ServerSocket front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
		{
			while(true)
			{
				Socket client = front.accept();
				new Thread(() -> handOn(client, server.getAddress().getPort(), tls)).start();
			}
		}
	}

	static void handOn(Socket client, int serverPort, SSLContext tls)
	{
		try(Socket server = new Socket("127.0.0.1", serverPort); Socket from = client)
		{
			String line = readLine(client.getInputStream());
			Socket decrypted = client;
			if(line.startsWith("CONNECT "))
			{
				while(!readLine(client.getInputStream()).isEmpty());
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				decrypted = tls.getSocketFactory().createSocket(client, null, true);
			}
			else
				server.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			Socket browser = decrypted;
			new Thread(() ->
			{
				try
				{
					browser.getInputStream().transferTo(server.getOutputStream());
					server.shutdownOutput();
				}
				catch(IOException e) {}
			}).start();
			server.getInputStream().transferTo(browser.getOutputStream());
			browser.close();
		}
		catch(IOException e) {}
	}

	static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for(int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if(c != '\r') sb.append((char) c);
		return sb.toString();
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");
		if(host != null && host.startsWith("shop.example"))
		{
			if(path.equals("/Buy.html"))
				send(exchange, 200, "text/html", page("Buy", "<h1>Shop (stand-in)</h1><p>This is a stand-in for the shop. "
						+ "No purchase can be made here, and no validation code is given.</p>"));
			else
				send(exchange, 404, "text/html", page("Not found", "<h1>Page Not Found</h1>"));
			return;
		}
		if(parts.length == 3 && parts[0].equals("media") && Files.isRegularFile(profiles.resolve(parts[1]).resolve(parts[2])))
		{
			send(exchange, 200, parts[2].endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(profiles.resolve(parts[1]).resolve(parts[2])));
			return;
		}
		if(parts.length == 2 && parts[0].equals("p"))
			for(Path profile: profileFolders())
				for(String post: posts(profile))
					if(postId(post).equals(parts[1]))
					{
						String file = post.split(" ")[0];
						String kind = file.endsWith(".mp4") ? "og:video" : "og:image";
						send(exchange, 200, "text/html", "<html><head><title>" + parts[1] + "</title>\n"
								+ "<meta property=\"" + kind + "\" content=\"http://" + host + "/media/" + profile.getFileName() + "/" + file + "\" />\n"
								+ "</head><body><p>A post of " + profile.getFileName() + "</p></body></html>");
						return;
					}
		Path profile = profiles.resolve(parts[0]);
		if(parts.length != 1 || parts[0].isEmpty() || !Files.isRegularFile(profile.resolve("posts.txt")))
			send(exchange, 404, "text/html", page("Page Not Found", "<h1>Page Not Found</h1><p>Sorry, this page isn't available. "
					+ "(This user is private, or doesn't exist.)</p>"));
		else if(Files.exists(profile.resolve("private")))
			send(exchange, 200, "text/html", page(parts[0], "<h1>" + parts[0] + "</h1><p>This user is private.</p>"));
		else if(query != null && query.startsWith("from="))
			send(exchange, 200, "text/html", grid(profile, Integer.parseInt(query.substring(5))));
		else
		{
			String grid = grid(profile, 0);
			send(exchange, 200, "text/html", page(parts[0], "<h1>" + parts[0] + "</h1><div id=\"grid\">" + grid + "</div>"
					+ (grid.contains("id=\"end\"") ? "" : "<span class=\"pgmbLabel\" onclick=\"more(this)\">Load more</span>"
					+ "<script>var from = " + PAGE + "; function more(button) { var f = from; from += " + PAGE + ";"
					+ " fetch(location.pathname + '?from=' + f).then(r => r.text()).then(t => {"
					+ " document.getElementById('grid').insertAdjacentHTML('beforeend', t);"
					+ " if(document.getElementById('end')) button.remove(); }); }</script>")));
		}
	}

	//The posts from the index's line "from" on, PAGE at the most, and the end mark once the last is in
	static String grid(Path profile, int from) throws IOException
	{
		List<String> posts = posts(profile);
		StringBuilder sb = new StringBuilder();
		for(int i = from; i < Math.min(from + PAGE, posts.size()); i++)
		{
			String[] post = posts.get(i).split(" ");
			sb.append("\n<div class=\"PhotoGridMediaItem\" aria-label=\"" + post[1] + " likes, " + post[2] + " comments\">"
					+ "<a class=\"pgmiImageLink\" href=\"/p/" + postId(posts.get(i)) + "/\">" + post[0] + "</a></div>");
		}
		if(from + PAGE >= posts.size()) sb.append("\n<p id=\"end\">All items loaded</p>");
		return sb.toString();
	}

	static List<String> posts(Path profile) throws IOException
	{
		return Files.readAllLines(profile.resolve("posts.txt")).stream().filter(line -> !line.isBlank()).toList();
	}

	static List<Path> profileFolders() throws IOException
	{
		try(Stream<Path> folders = Files.list(profiles))
		{
			return folders.filter(folder -> Files.isRegularFile(folder.resolve("posts.txt"))).toList();
		}
	}

	//A post is named after its file, without the extension, so that its link holds no ".jpg"
	static String postId(String post)
	{
		String file = post.split(" ")[0];
		return file.substring(0, file.lastIndexOf('.'));
	}

	static String page(String title, String body)
	{
		return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	static void send(HttpExchange exchange, int status, String type, String html) throws IOException
	{
		send(exchange, status, type + "; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
