package com.ibm.idf.example;

import com.ibm.idf.dsl.BuildFixture;
import com.ibm.idf.dsl.is.util.BuildUtil;
import com.ibm.idf.dsl.is.util.FrameworkUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.swing.JTree;

/**
 * Install sources for the wizard example: a media image made by the build tool, or an update site
 * served over HTTP on this machine.
 */
public class WizardFixture
{
	/**
	 * Builds the product's "cd" media with the stack structure and returns the first volume's
	 * folder, whose config names the volume's site as product_siteInstall.
	 */
	public static File media(BuildFixture f, String nl) throws IOException
	{
		File volume1 = new File(f.folder, "images/" + f.properties.get("product_id") + "_cd_1");
		f.properties.put("product_siteInstall", "file:" + new File(volume1, "site/eclipse").getAbsolutePath());
		f.writeProperties();
		BuildUtil.main(new String[] { f.folder.getPath(), nl, f.config.getPath(), "cd", "false" });
		return volume1;
	}

	/** Builds the product's update site (source/site/eclipse) for the NL ids. */
	public static File updateSite(BuildFixture f, String nl) throws IOException
	{
		f.writeProperties();
		BuildUtil.main(new String[] { f.folder.getPath(), nl, f.config.getPath(), "update", "false" });
		return new File(f.source, "site/eclipse");
	}

	/** A static HTTP server on localhost for the files under a folder; its URL is url(server). */
	public static HttpServer serve(File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server)
	{
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Stops a help server left running under an install location. */
	public static void stopHelp(File install)
	{
		File eclipse = new File(install, "eclipse");
		if (new File(eclipse, FrameworkUtil.PRODUCT_FILE).exists())
			FrameworkUtil.stopServer(eclipse.getPath());
	}

	/** Press on one row of the feature panel's tree and release on another, through the panel's own mouse listener. */
	public static void mouse(JTree tree, int pressRow, int releaseRow)
	{
		Rectangle press = tree.getRowBounds(pressRow);
		Rectangle release = tree.getRowBounds(releaseRow);
		for (MouseListener l : tree.getMouseListeners())
			if (l.getClass().getName().startsWith("com.ibm.idf")) {
				l.mousePressed(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, press.x + 2, press.y + 2, 1, false));
				l.mouseReleased(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, release.x + 2, release.y + 2, 1, false));
			}
	}
}
