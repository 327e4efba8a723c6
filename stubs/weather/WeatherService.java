// Stand-in for a public current-weather HTTP service, which these machines can't reach. It answers
// Weather's request (?latitude=..&longitude=..&current_weather=true, any path) in Open-Meteo's JSON
// with the temperature of the observation nearest to those coordinates, from a CSV file
// (name,latitude,longitude,celsius after a header line). It listens on 127.0.0.1 only.
// Run: java -cp target/classes weather.WeatherService stubs/weather/observations.csv 8765
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherService {
    private static final Pattern QUERY = Pattern.compile("latitude=([-.0-9]+)&longitude=([-.0-9]+)");

    private final List<String[]> observations;
    private HttpServer server;

    public WeatherService(Path csv) throws IOException {
        List<String> lines = Files.readAllLines(csv);
        observations = lines.subList(1, lines.size()).stream().map(line -> line.split(",")).toList();
    }

    /** Starts serving on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher query = QUERY.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        if (!query.find()) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        double lat = Double.parseDouble(query.group(1));
        double lng = Double.parseDouble(query.group(2));
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] observation : observations) {
            double dLat = Double.parseDouble(observation[1]) - lat;
            double dLng = (Double.parseDouble(observation[2]) - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = observation;
            }
        }
        System.out.println(lat + "," + lng + " -> " + nearest[0] + " " + nearest[3] + " °C");
        byte[] body = ("{\"latitude\":" + nearest[1] + ",\"longitude\":" + nearest[2]
                + ",\"current_weather\":{\"temperature\":" + nearest[3] + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new WeatherService(Paths.get(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("weather stand-in on http://127.0.0.1:" + port + "/v1/forecast");
    }
}
