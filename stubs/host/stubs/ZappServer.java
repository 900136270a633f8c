// Stand-in for the Zapp backend, which can't be had here: a small HTTP server on this machine
// (R.string.zappAPI and R.string.webURL point at it) that does the API's work for real. Accounts,
// rates, badges and goals come from stubs/zapp.properties; journeys and GPS data are kept in
// memory while it runs; images are served from stubs/images.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public class ZappServer {
    public static final int PORT = 8765;

    private final HttpServer server;
    private final Properties data = new Properties();
    private final TreeMap<Integer, String[]> accounts = new TreeMap<Integer, String[]>();
    private final Map<String, Integer> facebookAccounts = new HashMap<String, Integer>();
    private final List<JSONObject> journeys = new ArrayList<JSONObject>();
    /** GPS queues by journey id. */
    public final Map<Integer, String> gpsData = new HashMap<Integer, String>();

    public static ZappServer start() throws IOException {
        return new ZappServer(new File("stubs"));
    }

    private ZappServer(final File dir) throws IOException {
        FileReader reader = new FileReader(new File(dir, "zapp.properties"));
        data.load(reader);
        reader.close();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("account.")) {
                accounts.put(Integer.parseInt(key.substring(8)), data.getProperty(key).split(",", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/zapp/")) {
                    String answer = answer(path.substring(6), form(exchange.getRequestBody()));
                    send(exchange, 200, "application/json", answer.getBytes("UTF-8"));
                } else {
                    File file = new File(dir, path.substring(1));
                    if (path.contains("..") || !file.isFile()) {
                        send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
                    } else {
                        // Not image/*: the JDK hands an image producer, not a stream, for those.
                        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                    }
                }
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> journeys() {
        return new ArrayList<JSONObject>(journeys);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message).toString();
    }

    private double rate(String name) {
        return Double.parseDouble(data.getProperty("rate." + name));
    }

    private synchronized String answer(String endpoint, Map<String, String> form) throws JSONException {
        if (endpoint.equals("login")) {
            String username = form.getOrDefault("username", "");
            String password = form.getOrDefault("password", "");
            if (username.isEmpty() || password.isEmpty()) {
                return failure("Please enter your username and password");
            }
            for (Map.Entry<Integer, String[]> account : accounts.entrySet()) {
                if (account.getValue()[0].equals(username) && account.getValue()[1].equals(password)) {
                    return loggedIn(account.getKey());
                }
            }
            return failure("Incorrect username or password");
        }
        if (endpoint.equals("facebook-login")) {
            String facebookId = form.get("facebookId");
            if (facebookId == null || facebookId.isEmpty()) {
                return failure("No Facebook account given");
            }
            Integer id = facebookAccounts.get(facebookId);
            if (id == null) {
                JSONObject profile = new JSONObject(form.getOrDefault("user_profile", "{}"));
                id = accounts.isEmpty() ? 1 : accounts.lastKey() + 1;
                accounts.put(id, new String[] { profile.optString("email"), "", profile.optString("first_name"),
                        profile.optString("last_name"), String.valueOf(id) });
                facebookAccounts.put(facebookId, id);
            }
            return loggedIn(id);
        }
        if (endpoint.equals("submitgpsdata")) {
            int journeyId = Integer.parseInt(form.getOrDefault("JourneyId", "-1"));
            for (JSONObject journey : journeys) {
                if (journey.getInt("id") == journeyId) {
                    gpsData.put(journeyId, form.get("GpsQueue"));
                    return new JSONObject().put("success", true).toString();
                }
            }
            return failure("Unknown journey");
        }
        int userId;
        try {
            userId = Integer.parseInt(form.get("Id"));
        } catch (NumberFormatException e) {
            userId = -1;
        }
        if (!accounts.containsKey(userId)) {
            return failure("Unknown user");
        }
        if (endpoint.equals("submitjourney")) {
            double miles;
            long ts;
            try {
                miles = Double.parseDouble(form.get("Distance")) / 1000 * 0.62;
                ts = Long.parseLong(form.get("Ts"));
            } catch (RuntimeException e) {
                return failure("Journey distance and time are needed");
            }
            JSONObject journey = new JSONObject()
                    .put("id", journeys.size() + 1).put("user", userId)
                    .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(ts)))
                    .put("miles", miles).put("bikeMiles", (int) Math.round(miles * rate("bikeMiles")))
                    .put("co2", miles * rate("co2")).put("calories", miles * rate("calories"))
                    .put("pounds", miles * rate("pounds"))
                    .put("method", form.get("Method")).put("type", form.get("Type"))
                    .put("start", form.get("StartPoint")).put("end", form.get("EndPoint"));
            journeys.add(journey);
            return new JSONObject().put("success", true).put("Journey", new JSONObject()
                    .put("Id", journey.getInt("id")).put("Miles", miles)
                    .put("BikeMiles", journey.getInt("bikeMiles")).put("CarbonSaved", journey.getDouble("co2"))
                    .put("CaloriesSaved", journey.getDouble("calories"))
                    .put("PoundsSaved", journey.getDouble("pounds"))).toString();
        }
        // The user's journeys, newest first, and running totals.
        List<JSONObject> mine = new ArrayList<JSONObject>();
        double miles = 0, co2 = 0, calories = 0, pounds = 0;
        int bikeMiles = 0;
        for (JSONObject journey : journeys) {
            if (journey.getInt("user") == userId) {
                mine.add(0, journey);
                miles += journey.getDouble("miles");
                co2 += journey.getDouble("co2");
                calories += journey.getDouble("calories");
                pounds += journey.getDouble("pounds");
                bikeMiles += journey.getInt("bikeMiles");
            }
        }
        if (endpoint.equals("userinfo")) {
            return new JSONObject().put("journeyCount", mine.size()).put("totalDistance", (int) Math.round(miles))
                    .put("co2Saved", co2).put("calories", (int) Math.round(calories)).put("poundsSaved", pounds)
                    .put("avatar", "/images/avatar.png").put("bikeMiles", bikeMiles).put("hubString", "www")
                    .toString();
        }
        if (endpoint.equals("recentjourneys")) {
            JSONArray recent = new JSONArray();
            for (JSONObject journey : mine) {
                recent.put(new JSONObject().put("id", journey.getInt("id")).put("date", journey.getString("date"))
                        .put("distance", String.format(Locale.UK, "%.2f", journey.getDouble("miles")))
                        .put("bikeMiles", journey.getInt("bikeMiles")));
            }
            return recent.toString();
        }
        if (endpoint.equals("badges") || endpoint.equals("goals")) {
            boolean badges = endpoint.equals("badges");
            JSONArray answer = new JSONArray();
            for (String key : new TreeSet<String>(data.stringPropertyNames())) {
                if (!key.startsWith(badges ? "badge." : "goal.")) {
                    continue;
                }
                String[] fields = data.getProperty(key).split(",");
                double needed = Double.parseDouble(fields[2]);
                JSONObject item = new JSONObject().put("Id", Integer.parseInt(key.substring(key.indexOf('.') + 1)))
                        .put("Title", fields[0]).put("Description", fields[1])
                        .put("Progress", (int) Math.min(100, miles * 100 / needed));
                if (badges) {
                    // Earned on the date of the journey that took the total past what is needed.
                    String earnedDate = "";
                    double total = 0;
                    for (int i = mine.size() - 1; i >= 0 && earnedDate.isEmpty(); i--) {
                        total += mine.get(i).getDouble("miles");
                        if (total >= needed) {
                            earnedDate = mine.get(i).getString("date");
                        }
                    }
                    item.put("Earned", earnedDate.isEmpty() ? 0 : 1).put("EarnedDate", earnedDate)
                            .put("ImageUrl", earnedDate.isEmpty() ? "/images/badge-unearned.png" : "/images/badge-earned.png");
                } else {
                    item.put("Target", fields[2] + " miles");
                }
                answer.put(item);
            }
            return answer.toString();
        }
        return failure("Unknown request " + endpoint);
    }

    private String loggedIn(int id) throws JSONException {
        String[] account = accounts.get(id);
        return new JSONObject().put("success", true).put("message", "Welcome " + account[2])
                .put("User", new JSONObject().put("Id", String.valueOf(id)).put("FirstName", account[2])
                        .put("LastName", account[3]).put("HubUserId", account[4]))
                .toString();
    }
}
