/*
 * A stand-in for the current-weather service, which can't be had here. It answers the app's two
 * requests in that service's form:
 *   GET /data/2.5/weather?lat=..&lon=..  the weather of the nearest place in places.csv
 *   GET /img/w/<icon>.png                a plain icon: one solid circle, its colour from the code
 * Start: java stubs/weather/WeatherStub.java [port] [places file]   (8089, stubs/weather/places.csv)
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WeatherStub {

    public static HttpServer start(int port, Path placesFile) throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                places.add(line.split(","));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            double lat = Double.NaN, lon = Double.NaN;
            // Only lat and lon are read; the real service also requires an API key and converts
            // temp by a units parameter, both ignored here.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("lat")) lat = Double.parseDouble(kv[1]);
                if (kv[0].equals("lon")) lon = Double.parseDouble(kv[1]);
            }
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                reply(exchange, 400, "application/json", "{\"cod\":400,\"message\":\"lat and lon needed\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] place : places) {
                double dLat = Double.parseDouble(place[1]) - lat, dLon = Double.parseDouble(place[2]) - lon;
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = place;
                }
            }
            // The reply holds only coord, weather, main.temp, name and cod, whereas the real
            // service also sends fields such as wind, humidity and sys.
            String json = String.format(Locale.US,
                    "{\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":[{\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
                            + "\"main\":{\"temp\":%s},\"name\":\"%s\",\"cod\":200}",
                    nearest[1], nearest[2], nearest[3], nearest[4], nearest[5], nearest[6], nearest[0]);
            reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/img/w/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/img/w/".length());
            BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.7f, 0.9f)));
            g.fillOval(2, 2, 46, 46);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(exchange, 200, "image/png", png.toByteArray());
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path places = Paths.get(args.length > 1 ? args[1] : "stubs/weather/places.csv");
        HttpServer server = start(port, places);
        System.out.println("weather stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
