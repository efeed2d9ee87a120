/* Stand-in for the Eclipse help framework's standalone information center (org.eclipse.help.base): serves
 * /help/index.jsp on localhost until told to shut down. Uses only JDK classes: it is packed into a jar of its own. */
package org.eclipse.help.standalone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Infocenter
{
    private static final String PRODUCT_FILE = ".eclipseproduct";
    private static final String INDEX_PATH = "/help/index.jsp";
    private static final String CONTROL_PATH = "/help/control";

    private final File eclipseHome;
    private final int port;
    private HttpServer server;

    public Infocenter(File eclipseHome, int port)
    {
        this.eclipseHome = eclipseHome;
        this.port = port;
    }

    /**
     * Options: -eclipsehome DIR -data D -plugincustomization F -port N -command start|shutdown
     * -noexec -showUpdater; unknown options and everything after -vmargs are ignored.
     */
    public static void main(String[] args)
    {
        String home = null;
        String portText = null;
        String command = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("-vmargs".equalsIgnoreCase(a))
                break;
            boolean hasValue = i + 1 < args.length;
            if ("-eclipsehome".equalsIgnoreCase(a) && hasValue)
                home = args[++i];
            else if ("-port".equalsIgnoreCase(a) && hasValue)
                portText = args[++i];
            else if ("-command".equalsIgnoreCase(a) && hasValue)
                command = args[++i];
            else if (("-data".equalsIgnoreCase(a) || "-plugincustomization".equalsIgnoreCase(a)) && hasValue)
                i++; // value not needed here
        }
        File eclipseHome = new File(home != null ? home : System.getProperty("user.dir")).getAbsoluteFile();

        if ("start".equalsIgnoreCase(command)) {
            int port = portText != null ? parsePort(portText) : -1;
            if (port <= 0)
                port = readPort(eclipseHome);
            if (port <= 0) {
                System.err.println("Infocenter: no valid port (give -port N or set port in " + new File(eclipseHome, PRODUCT_FILE) + ")");
                System.exit(1);
            }
            try {
                new Infocenter(eclipseHome, port).start();
            } catch (BindException e) {
                System.err.println("Infocenter: port " + port + " is in use: " + e.getMessage());
                System.exit(1);
            } catch (IOException e) {
                System.err.println("Infocenter: cannot start: " + e);
                System.exit(1);
            }
            // the server's own thread keeps the process running until shutdown
        } else if ("shutdown".equalsIgnoreCase(command)) {
            int port = portText != null ? parsePort(portText) : -1;
            if (port <= 0)
                port = readPort(eclipseHome);
            System.exit(shutdown(port));
        } else {
            System.err.println("Infocenter: unsupported command: " + command
                    + " (usage: -eclipsehome DIR [-port N] -command start|shutdown)");
            System.exit(1);
        }
    }

    /** Starts serving on localhost:port. */
    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext(INDEX_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                handleIndex(exchange);
            }
        });
        server.createContext(CONTROL_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                handleControl(exchange);
            }
        });
        server.start();
        System.out.println("Infocenter started: http://localhost:" + port + INDEX_PATH + " (" + eclipseHome + ")");
    }

    private void handleIndex(HttpExchange exchange) throws IOException
    {
        if (!INDEX_PATH.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod()) && !"HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Information Center</title></head>\n<body>\n");
        html.append("<h1>Information Center</h1>\n<h2>Installed features</h2>\n");
        List<String> features = installedFeatures();
        if (features.isEmpty()) {
            html.append("<p>No features are installed.</p>\n");
        } else {
            html.append("<ul>\n");
            for (String feature : features)
                html.append("<li>").append(escape(feature)).append("</li>\n");
            html.append("</ul>\n");
        }
        html.append("</body></html>\n");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString());
    }

    private void handleControl(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        boolean shutdown = false;
        if (query != null) {
            for (String pair : query.split("&"))
                if (pair.equals("command=shutdown"))
                    shutdown = true;
        }
        if (!CONTROL_PATH.equals(exchange.getRequestURI().getPath()) || !shutdown) {
            send(exchange, 400, "text/plain", "Unsupported control request");
            return;
        }
        send(exchange, 200, "text/plain", "Shutting down");
        Thread stopper = new Thread(new Runnable() {
            public void run()
            {
                server.stop(0);
                System.out.println("Infocenter stopped (port " + port + ")");
                System.exit(0);
            }
        });
        stopper.start();
    }

    /** Folder names under eclipseHome/features, sorted. */
    private List<String> installedFeatures()
    {
        List<String> names = new ArrayList<String>();
        File[] entries = new File(eclipseHome, "features").listFiles();
        if (entries != null) {
            for (File entry : entries)
                if (entry.isDirectory())
                    names.add(entry.getName());
        }
        Collections.sort(names);
        return names;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            if (!head)
                out.write(bytes);
        } finally {
            out.close();
            exchange.close();
        }
    }

    private static String escape(String text)
    {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Asks a running server to stop; 0 also when none is running. */
    static int shutdown(int port)
    {
        if (port <= 0) {
            System.out.println("Infocenter: no port is set, the server is not running.");
            return 0;
        }
        try {
            URL url = new URL("http://localhost:" + port + CONTROL_PATH + "?command=shutdown");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status != 200) {
                System.out.println("Infocenter: shutdown request on port " + port + " answered " + status);
                return 1;
            }
        } catch (IOException e) {
            System.out.println("Infocenter: the server is not running on port " + port + ".");
            return 0;
        }
        // wait a little until the port is free again
        for (int i = 0; i < 50 && isListening(port); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.out.println("Infocenter: stopped the server on port " + port + ".");
        return 0;
    }

    private static boolean isListening(int port)
    {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName("localhost"), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The port from DIR/.eclipseproduct, or -1. */
    static int readPort(File eclipseHome)
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(eclipseHome, PRODUCT_FILE))) {
            properties.load(in);
        } catch (IOException e) {
            return -1;
        }
        String value = properties.getProperty("port");
        return value == null ? -1 : parsePort(value);
    }

    private static int parsePort(String text)
    {
        try {
            int port = Integer.parseInt(text.trim());
            return port > 0 && port < 65536 ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
