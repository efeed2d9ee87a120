/* Stand-in for the Eclipse help framework's standalone information center (org.eclipse.help.base): serves
 * /help/index.jsp on localhost until told to shut down. Uses only JDK classes: it is packed into a jar of its own. */
package org.eclipse.help.standalone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

public class Infocenter
{
    private static final String INDEX_PATH = "/help/index.jsp";
    private static final String CONTROL_PATH = "/help/control";

    /**
     * Options: -eclipsehome DIR -port N -command start|shutdown; other options and everything after
     * -vmargs are ignored. Without -port the port is read from DIR/.eclipseproduct.
     */
    public static void main(String[] args) throws Exception
    {
        String home = System.getProperty("user.dir");
        int port = -1;
        String command = null;
        for (int i = 0; i + 1 < args.length && !args[i].equalsIgnoreCase("-vmargs"); i++) {
            if (args[i].equalsIgnoreCase("-eclipsehome"))
                home = args[++i];
            else if (args[i].equalsIgnoreCase("-port"))
                port = Integer.parseInt(args[++i].trim());
            else if (args[i].equalsIgnoreCase("-command"))
                command = args[++i];
        }
        File eclipseHome = new File(home).getAbsoluteFile();
        if (port <= 0)
            port = readPort(eclipseHome);
        if ("start".equalsIgnoreCase(command)) {
            start(eclipseHome, port);
        } else if ("shutdown".equalsIgnoreCase(command)) {
            shutdown(port);
        } else {
            System.err.println("Infocenter: unsupported command: " + command);
            System.exit(1);
        }
    }

    /** Serves the index page and the shutdown request on localhost:port; the server thread keeps the process. */
    private static void start(File eclipseHome, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(INDEX_PATH, exchange -> {
            String[] features = new File(eclipseHome, "features").list();
            Arrays.sort(features);
            StringBuilder html = new StringBuilder("<html><head><title>Information Center</title></head><body>\n"
                    + "<h1>Information Center</h1>\n<h2>Installed features</h2>\n<ul>\n");
            for (String feature : features)
                html.append("<li>").append(feature).append("</li>\n");
            send(exchange, 200, html.append("</ul>\n</body></html>\n").toString());
        });
        server.createContext(CONTROL_PATH, exchange -> {
            if (!"command=shutdown".equals(exchange.getRequestURI().getQuery())) {
                send(exchange, 400, "Unsupported control request");
                return;
            }
            send(exchange, 200, "Shutting down");
            new Thread(() -> {
                server.stop(0);
                System.exit(0);
            }).start();
        });
        server.start();
        System.out.println("Infocenter started: http://localhost:" + port + INDEX_PATH);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Asks the server on that port to stop; a server that is not running is not an error. */
    private static void shutdown(int port) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + CONTROL_PATH + "?command=shutdown").openConnection();
        connection.setConnectTimeout(3000);
        try {
            System.out.println("Infocenter: " + connection.getResponseCode() + " on port " + port);
        } catch (IOException e) {
            System.out.println("Infocenter: the server is not running on port " + port);
        }
    }

    /** The port from DIR/.eclipseproduct, or -1. */
    private static int readPort(File eclipseHome)
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(eclipseHome, ".eclipseproduct"))) {
            properties.load(in);
        } catch (IOException e) {
            return -1;
        }
        return Integer.parseInt(properties.getProperty("port", "-1").trim());
    }
}
