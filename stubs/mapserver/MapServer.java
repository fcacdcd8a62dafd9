/*
 * Stand-in for the two map servers that can't be reached here, flymet.meteopress.cz and
 * medard-online.cz. An HTTP server on this machine that the app reaches through the JVM's proxy
 * setting (http.proxyHost / http.proxyPort): it answers each map URL that FlymetMapSource and
 * MedardMapSource build with a PNG drawn from that request, and 404 for any other URL.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapServer {

    static final Pattern FLYMET = Pattern.compile("/(cr|crdl|stev4d)/(srzk|oblcX|t2m|vitrx)(\\d+)\\.png");
    static final Pattern MEDARD = Pattern.compile("initDate=(\\d{6}_\\d{2})&domain=(q?)([12])"
            + "&variable=(precip|cloud|temp|wv|O3|PM10|NO2)&offset=(-?\\d+)");

    /** one colour for each variable, by its code at either provider */
    static final Map<String, Color> COLOURS = new HashMap<String, Color>();
    static {
        String[][] codes = { { "srzk", "precip" }, { "oblcX", "cloud" }, { "t2m", "temp" }, { "vitrx", "wv" },
                { "O3" }, { "PM10" }, { "NO2" } };
        Color[] colours = { Color.BLUE, Color.GRAY, Color.RED, Color.CYAN, Color.MAGENTA, Color.ORANGE,
                Color.GREEN.darker() };
        for (int i = 0; i < codes.length; i++)
            for (String code : codes[i])
                COLOURS.put(code, colours[i]);
    }

    /** the URLs asked for, in order */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;

    public MapServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** points this JVM's HTTP proxy setting at the server */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        requests.add("http://" + host + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        String[] lines = null;
        Matcher m;
        if ("flymet.meteopress.cz".equals(host) && (m = FLYMET.matcher(uri.getPath())).matches())
            lines = new String[] { "Flymet", "area " + m.group(1), m.group(2), "frame " + m.group(3) };
        else if ("medard-online.cz".equals(host) && "/scripts/getimage.php".equals(uri.getPath())
                && uri.getRawQuery() != null && (m = MEDARD.matcher(uri.getRawQuery())).matches())
            lines = new String[] { "Medard-online", "area " + m.group(2) + m.group(3), m.group(4),
                    "offset " + m.group(5), "initDate " + m.group(1) };
        byte[] body = lines == null ? "not found".getBytes() : draw(COLOURS.get(lines[2]), lines);
        exchange.getResponseHeaders().set("Content-Type", lines == null ? "text/plain" : "image/png");
        exchange.sendResponseHeaders(lines == null ? 404 : 200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** a 400x300 map in the variable's colour with the request written on it */
    static byte[] draw(Color colour, String... lines) throws IOException {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.WHITE);
        g.fillRect(20, 20, 360, 30 + 24 * lines.length);
        g.setColor(Color.BLACK);
        g.setFont(g.getFont().deriveFont(20f));
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 40, 56 + 24 * i);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
