// Stand-in for the shop's server, which can't be had here: a small working server on
// 127.0.0.1 that stores what the app sends (photos and shipments as files) and answers the calls
// of network.ApiService. JDK only, no build:
//   java stubs/ShopServer.java PORT [DATA_DIR]
// DATA_DIR (default: shop-data beside the working folder) gets photos/ and shipments/<id>.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {
  private static final Pattern WAYBILL = Pattern.compile("\"waybill\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
  private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
  private static final Map<String, Long> shipmentIds = new HashMap<>();
  private static Path photos;
  private static Path shipments;
  private static int port;

  public static void main(String[] args) throws IOException {
    port = Integer.parseInt(args[0]);
    Path data = Path.of(args.length > 1 ? args[1] : "shop-data");
    photos = Files.createDirectories(data.resolve("photos"));
    shipments = Files.createDirectories(data.resolve("shipments"));
    try (var stored = Files.list(shipments)) { // what an earlier run kept
      for (Path file : (Iterable<Path>) stored::iterator) {
        Matcher m = WAYBILL.matcher(Files.readString(file));
        if (m.find()) shipmentIds.put(unescape(m.group(1)), Long.parseLong(file.getFileName().toString().replace(".json", "")));
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/ping", ex -> reply(ex, 200, "{\"success\":true,\"message\":\"pong\"}"));
    server.createContext("/api/shipments/check", ShopServer::checkWaybill);
    server.createContext("/api/shipments", ShopServer::uploadShipment);
    server.createContext("/api/photos", ShopServer::uploadPhoto);
    server.createContext("/photos/", ShopServer::servePhoto);
    server.start();
    System.out.println("ShopServer listening on http://127.0.0.1:" + port + "/, data in " + data.toAbsolutePath());
  }

  private static void checkWaybill(HttpExchange ex) throws IOException {
    boolean duplicate;
    synchronized (shipmentIds) {
      duplicate = shipmentIds.containsKey(query(ex, "waybill"));
    }
    reply(ex, 200, "{\"success\":true,\"duplicate\":" + duplicate + "}");
  }

  private static void uploadShipment(HttpExchange ex) throws IOException {
    if (!ex.getRequestMethod().equals("POST")) {
      reply(ex, 405, "{\"success\":false,\"message\":\"POST only\"}");
      return;
    }
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher m = WAYBILL.matcher(body);
    if (!m.find()) {
      reply(ex, 400, "{\"success\":false,\"message\":\"waybill missing\"}");
      return;
    }
    String waybill = unescape(m.group(1));
    long id;
    synchronized (shipmentIds) {
      if (shipmentIds.containsKey(waybill)) {
        reply(ex, 200, "{\"success\":false,\"message\":\"运单号已存在\"}");
        return;
      }
      id = shipmentIds.size() + 1;
      shipmentIds.put(waybill, id);
      Files.writeString(shipments.resolve(id + ".json"), body);
    }
    reply(ex, 200, "{\"success\":true,\"message\":\"ok\",\"data\":{\"id\":" + id + "}}");
  }

  /** Takes the first part of a multipart/form-data body and stores it under its file name. */
  private static void uploadPhoto(HttpExchange ex) throws IOException {
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    int b = type.indexOf("boundary=");
    byte[] body = ex.getRequestBody().readAllBytes();
    String text = new String(body, StandardCharsets.ISO_8859_1);
    int headersEnd = text.indexOf("\r\n\r\n");
    Matcher name = FILENAME.matcher(headersEnd < 0 ? "" : text.substring(0, headersEnd));
    if (b < 0 || !name.find()) {
      reply(ex, 400, "{\"success\":false,\"message\":\"multipart photo expected\"}");
      return;
    }
    int end = text.indexOf("\r\n--" + type.substring(b + 9).replace("\"", ""), headersEnd);
    String file = System.nanoTime() + "_" + Path.of(name.group(1)).getFileName();
    Files.write(photos.resolve(file), java.util.Arrays.copyOfRange(body, headersEnd + 4, end < 0 ? body.length : end));
    String url = "http://127.0.0.1:" + port + "/photos/" + file;
    reply(ex, 200, "{\"success\":true,\"message\":\"ok\",\"data\":{\"photoUrl\":\"" + url + "\"}}");
  }

  private static void servePhoto(HttpExchange ex) throws IOException {
    Path file = photos.resolve(Path.of(ex.getRequestURI().getPath()).getFileName().toString());
    if (!Files.isRegularFile(file)) {
      reply(ex, 404, "{\"success\":false,\"message\":\"not found\"}");
      return;
    }
    byte[] bytes = Files.readAllBytes(file);
    ex.getResponseHeaders().set("Content-Type", "image/jpeg");
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The text of a JSON string's content: Gson writes "=", "<", "'" and the like as \\uXXXX. */
  private static String unescape(String json) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < json.length(); i++) {
      char c = json.charAt(i);
      if (c == '\\' && json.charAt(++i) == 'u') {
        c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
        i += 4;
      } else if (c == '\\') {
        c = json.charAt(i); // \" and \\ stand for themselves
      }
      out.append(c);
    }
    return out.toString();
  }

  private static String query(HttpExchange ex, String key) {
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv[0].equals(key)) {
        return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  private static void reply(HttpExchange ex, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
