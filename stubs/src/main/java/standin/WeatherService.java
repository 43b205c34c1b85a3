// Stand-in for the weather service (not reachable here): answers on loopback from a JSON file of cities,
// read on each request. Run: java -cp <stubs jar> standin.WeatherService <port> <api key> <file>
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;

/**
 * Answers with only the weather array and the name, or an error body holding just cod, where the
 * real service sends many more fields and an error message.
 */
public class WeatherService {
    public static HttpServer start(int port, String apiKey, Path cities) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts[1], UTF_8));
            }
            String city = query.get("q");
            JsonElement weather = JsonParser.parseString(Files.readString(cities)).getAsJsonObject().get(city);
            int code = !apiKey.equals(query.get("appid")) ? 401 : weather == null ? 404 : 200;
            byte[] body = (code == 200 ? "{\"weather\":[" + weather + "],\"name\":" + new JsonPrimitive(city) + "}" : "{\"cod\":" + code + "}").getBytes(UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException { start(Integer.parseInt(args[0]), args[1], Path.of(args[2])); }
}
