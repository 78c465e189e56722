// Stand-in for an OctoPrint server: /api/version, /api/printer/command and /api/printer; 403 for a wrong
// X-Api-Key; keeps the commands sent, temperatures are their M104/M140 targets. Args: <port> <apikey>
package de.velnelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OctoPrintStub {
    public final List<String> commands=new CopyOnWriteArrayList<String>();
    double tool, bed;
    final HttpServer server;

    public OctoPrintStub(int port, final String apikey) throws IOException {
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String path=x.getRequestURI().getPath(), body="";
                int code=200;
                // No request method is checked here, while OctoPrint takes only POST on
                // /api/printer/command.
                if (!apikey.equals(x.getRequestHeaders().getFirst("X-Api-Key"))) code=403;
                else if (path.equals("/api/version")) body="{\"api\":\"0.1\",\"server\":\"stand-in\"}";
                else if (path.equals("/api/printer")) body="{\"temperature\":{\"tool0\":{\"actual\":"+tool+",\"target\":"+tool
                        +"},\"bed\":{\"actual\":"+bed+",\"target\":"+bed+"}}}";
                else if (path.equals("/api/printer/command")) {
                    // Any quoted string other than the key commands counts as a command, with
                    // escapes left as written; OctoPrint parses the JSON body instead.
                    Matcher m=Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(new Scanner(x.getRequestBody()).useDelimiter("\\A").next());
                    while (m.find()) if (!m.group(1).equals("commands")) command(m.group(1));
                    code=204;
                } else code=404;
                byte[] b=body.getBytes();
                x.sendResponseHeaders(code, b.length==0?-1:b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        server.start();
    }

    void command(String c) {
        System.out.println("OctoPrint command: "+c);
        commands.add(c);
        Matcher m=Pattern.compile("^M(104|109|140|190)\\b.*\\bS([\\d.]+)").matcher(c);
        if (!m.find()) return;
        if (m.group(1).startsWith("10")) tool=Double.parseDouble(m.group(2));
        else bed=Double.parseDouble(m.group(2));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] a) throws IOException {
        new OctoPrintStub(Integer.parseInt(a[0]), a[1]);
        System.out.println("OctoPrint stand-in on 127.0.0.1:"+a[0]);
    }
}
