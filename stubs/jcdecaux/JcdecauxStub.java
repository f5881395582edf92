// Stand-in for the JCDecaux open-data API server (not the real service): serves the stations of stations.json.
package jcdecaux;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /vls/v1/stations?contract=C gives the stations of contract C, GET /vls/v1/stations/{number}?contract=C
 * one station or 404. The file is read again on every request, so a run can change the counts.
 * Run: java -cp android-all.jar stubs/jcdecaux/JcdecauxStub.java [port [stations.json]] (org.json comes from android-all).
 */
public class JcdecauxStub
{
    public static HttpServer start(int port, File stations) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/vls/v1/stations", exchange -> handle(exchange, stations));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File stations) throws IOException
    {
        String contract = "";
        String query = exchange.getRequestURI().getRawQuery();
        // Only contract is read; an apiKey parameter is ignored here, whereas the JCDecaux API
        // refuses requests without a valid apiKey.
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            if (pair.startsWith("contract="))
            {
                contract = URLDecoder.decode(pair.substring(9), "UTF-8");
            }
        }
        String number = exchange.getRequestURI().getPath().replaceFirst("^/vls/v1/stations/?", "");

        int status = 200;
        String body;
        try
        {
            // Counts come from the local file rather than live data, so they change only when the
            // file is edited.
            JSONArray all = new JSONArray(new String(Files.readAllBytes(stations.toPath()), StandardCharsets.UTF_8));
            JSONArray found = new JSONArray();
            for (int i = 0; i < all.length(); i++)
            {
                JSONObject station = all.getJSONObject(i);
                if (contract.equals(station.optString("contract_name")) && (number.isEmpty() || number.equals(String.valueOf(station.optInt("number")))))
                {
                    found.put(station);
                }
            }
            if (!number.isEmpty())
            {
                status = found.length() == 0 ? 404 : 200;
                body = found.length() == 0 ? "{\"error\":\"Station not found\"}" : found.getJSONObject(0).toString();
            }
            else
            {
                body = found.toString();
            }
        }
        catch (Exception e)
        {
            status = 500;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port, new File(args.length > 1 ? args[1] : "stubs/jcdecaux/stations.json"));
        System.out.println("JCDecaux stand-in on http://127.0.0.1:" + port);
    }
}
