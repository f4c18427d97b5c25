/*
 * Stand-in for the three cloud services the app posts to (calendar-sync.example, cloud.example,
 * sharedlist-server.example). One HTTPS server on 127.0.0.1:443 serves all their paths and keeps,
 * in memory while it runs: registered accounts, three calendar slots per account (name and data,
 * the data being the client's base64 text, kept unchanged) and a share list per slot. The caller
 * is the account named by the sign-in stand-in's token, "idtoken:" + account name (lowercased
 * here); a call without such a token gets 401, and so does a calendar or share call from an
 * account that is not registered.
 * The hosts are pointed here by -Djdk.net.hosts.file=stubs/hosts and the certificate in
 * stubs/server.p12 is trusted through -Djavax.net.ssl.trustStore=stubs/trust.p12.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer implements HttpHandler {

    static final String KEY_STORE = "stubs/server.p12";
    static final String PASSWORD = "changeit";
    static final String TOKEN_PREFIX = "idtoken:";

    static class Slot {
        String name;
        String data;
        ArrayList<String> shared = new ArrayList<String>();
    }

    private static HttpsServer server;
    // account name -> its three slots (index 0 is slot 1)
    private static Map<String, Slot[]> accounts = new TreeMap<String, Slot[]>();

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(KEY_STORE);
            keyStore.load(in, PASSWORD.toCharArray());
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            final HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", new CloudServer());
            // The server thread takes its daemon flag from the thread that starts it, so it is
            // started from a daemon thread and never keeps a test JVM alive.
            Thread starter = new Thread(new Runnable() {
                public void run() {
                    s.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new RuntimeException("Cloud stand-in server could not start", e);
        }
    }

    public static synchronized void reset() {
        accounts.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Cloud stand-in listening on https://127.0.0.1:443");
        Thread.sleep(Long.MAX_VALUE);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String[] answer;
        synchronized (CloudServer.class) {
            answer = answer(exchange.getRequestURI().getPath(), form);
        }
        byte[] body = answer[1].getBytes("UTF-8");
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String[] reply(int code, String body) {
        return new String[]{"" + code, body};
    }

    /** Returns {status code, body} for one request. */
    private static String[] answer(String path, Map<String, String> form) {
        String token = form.get("token");
        if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
            return reply(401, "");
        }
        String user = token.substring(TOKEN_PREFIX.length()).toLowerCase();
        Slot[] mine = accounts.get(user);

        // cloud.example
        if (path.equals("/checkuserregistration")) {
            return reply(mine != null ? 200 : 401, "");
        }
        if (path.equals("/registeruser2")) {
            if (mine != null) {
                return reply(200, "");
            }
            accounts.put(user, new Slot[]{new Slot(), new Slot(), new Slot()});
            return reply(201, "");
        }
        if (path.equals("/eraseuser")) {
            return reply(accounts.remove(user) != null ? 200 : 404, "");
        }

        if (mine == null) {
            return reply(401, "");
        }
        if (path.equals("/getlist2")) {
            return reply(200, "1:" + mine[0].name + "2:" + mine[1].name + "3:" + mine[2].name);
        }
        if (path.equals("/getaccesslist2")) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, Slot[]> owner : accounts.entrySet()) {
                for (int i = 0; i < 3; i++) {
                    Slot slot = owner.getValue()[i];
                    if (slot.name != null && slot.shared.contains(user)) {
                        list.append(";" + (i + 1) + "," + slot.name + "," + owner.getKey());
                    }
                }
            }
            return reply(200, list.length() == 0 ? "0" : list.toString());
        }

        int number;
        try {
            number = Integer.parseInt(form.get("slot"));
        } catch (NumberFormatException e) {
            return reply(400, "");
        }
        if (number < 1 || number > 3) {
            return reply(400, "");
        }
        Slot slot = mine[number - 1];

        // A calendar shared with the caller is reached through its owner's slot.
        String owner = form.get("owner");
        if (owner != null && (path.equals("/getcalendar2") || path.equals("/sendcalendar2"))) {
            Slot[] theirs = accounts.get(owner.toLowerCase());
            if (theirs == null || !theirs[number - 1].shared.contains(user)) {
                return reply(403, "");
            }
            slot = theirs[number - 1];
        }

        if (path.equals("/getcalendar2")) {
            if (slot.name == null) {
                return reply(404, "");
            }
            return reply(200, "!" + slot.name + "!" + slot.data);
        }
        if (path.equals("/sendcalendar2")) {
            if ("true".equals(form.get("check")) && slot.name != null) {
                return reply(402, "");
            }
            String name = form.containsKey("name") ? form.get("name") : slot.name;
            if (name == null) {
                return reply(400, "");
            }
            slot.name = name;
            slot.data = form.containsKey("data") ? form.get("data") : "null";
            return reply(200, "");
        }
        if (path.equals("/deletecalendar2")) {
            if (slot.name == null) {
                return reply(404, "");
            }
            mine[number - 1] = new Slot();
            return reply(200, "");
        }
        if (path.equals("/renamecalendar2")) {
            if (slot.name == null) {
                return reply(404, "");
            }
            if (form.get("name") == null) {
                return reply(400, "");
            }
            slot.name = form.get("name");
            return reply(200, "");
        }

        // sharedlist-server.example: the caller's own list for one slot, each entry after a ';'
        if (path.equals("/getsharedlist2")) {
            StringBuilder list = new StringBuilder();
            for (String name : slot.shared) {
                list.append(";" + name);
            }
            return reply(200, list.toString());
        }
        if (path.equals("/setsharedlist2")) {
            slot.shared.clear();
            String list = form.get("sharedlist");
            for (String name : (list == null ? "" : list).toLowerCase().split(";")) {
                if (name.length() > 0 && !slot.shared.contains(name)) {
                    slot.shared.add(name);
                }
            }
            return reply(200, "");
        }
        return reply(404, "");
    }
}
