// Stand-in for the OMT calculator site (https://www.omt.com.lb), which can't be reached here: a
// small server on the JDK's own HTTP server that answers the three calculator pages from a plain
// data file. Start: java -cp target/test-classes calculatorsite.CalculatorSite PORT DATA_FILE
package calculatorsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalculatorSite {

    /**
     * Serves the three calculators on the given port (0 takes a free one). Each line of the data
     * file is one record: calculator|plate_code|plate_number|cell|cell|..., the cells in the order
     * the app reads them; blank lines and lines starting with # are skipped.
     */
    public static HttpServer start(int port, Path data) throws IOException {
        List<String> records = Files.readAllLines(data, StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        serve(server, records, "speed-tickets", "Speed Tickets");
        serve(server, records, "park-meter", "Tickets");
        serve(server, records, "mechanic", "Mechanic Fees");
        server.start();
        return server;
    }

    private static void serve(HttpServer server, List<String> records, String calculator, String noun) {
        String path = "/en/calculator/" + calculator;
        server.createContext(path, exchange -> {
            String page;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = formData(exchange);
                String key = calculator + "|" + form.get("plate_code") + "|" + form.get("plate_number") + "|";
                StringBuilder rows = new StringBuilder();
                int count = 0;
                for (String record : records) {
                    if (record.startsWith(key)) {
                        count++;
                        rows.append("<tr><td>")
                                .append(record.substring(key.length()).replace("|", "</td><td>"))
                                .append("</td></tr>");
                    }
                }
                page = "<p>You have " + count + " " + noun + "</p><table>" + rows + "</table>";
            } else {
                page = "<form id=\"calculator\" method=\"post\" action=\"" + path + "\">"
                        + "<select name=\"plate_code\"><option value=\"\">Code</option></select>"
                        + "<input type=\"text\" name=\"plate_number\">"
                        + "<button type=\"submit\">Calculate</button></form>";
            }
            byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> formData(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Calculator site on http://localhost:" + server.getAddress().getPort());
    }
}
