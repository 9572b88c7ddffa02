// Stand-in for the presence service and the group-members API that the plug-in calls by URL.
// Arguments: port, online users as bare JIDs joined by commas, then group=member,member...
package example;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpServices
{
    public static HttpServer start(int port, List<String> online, Map<String, List<String>> groups) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/presence", exchange -> {
            String jid = parameter(exchange).split("/")[0];
            answer(exchange, online.contains(jid) ? "<presence from=\"" + jid + "\"><priority>0</priority></presence>"
                    : "<presence type=\"unavailable\" from=\"" + jid + "\"/>");
        });
        server.createContext("/members", exchange -> {
            List<String> members = groups.getOrDefault(parameter(exchange), Collections.<String>emptyList());
            answer(exchange, new JSONObject().put("Data", new JSONArray(members).toString()).toString());
        });
        server.start();
        return server;
    }

    // the first parameter's value: bob@localhost of ?jid=bob@localhost&type=xml
    private static String parameter(HttpExchange exchange)
    {
        return exchange.getRequestURI().getQuery().split("&")[0].split("=", 2)[1];
    }

    private static void answer(HttpExchange exchange, String line) throws java.io.IOException
    {
        byte[] bytes = (line + "\n").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, List<String>> groups = new HashMap<String, List<String>>();
        for (String group : Arrays.asList(args).subList(2, args.length))
        {
            groups.put(group.split("=")[0], Arrays.asList(group.split("=")[1].split(",")));
        }
        start(Integer.parseInt(args[0]), Arrays.asList(args[1].split(",")), groups);
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }
}
