// Stand-in for the app's update server, which can't be had here. It serves, on this machine, the
// update info of one package file (GET /update.json: versionCode, versionName and notes as given,
// url, and sizeBytes and sha256 read from the file at each request) and the file itself
// (GET /update.apk).
// Start: java -cp target/classes com.solberio.updateserver.UpdateServer PORT FILE VERSION_CODE VERSION_NAME [NOTE ...]
package com.solberio.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public final class UpdateServer {
  private final File file;
  private final int versionCode;
  private final String versionName;
  private final List<String> notes;
  private HttpServer server;

  public UpdateServer(File file, int versionCode, String versionName, List<String> notes) {
    this.file = file;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.notes = notes;
  }

  /** Listens on 127.0.0.1 at the port (0 picks a free one) and returns the port. */
  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/update.json", this::info);
    server.createContext("/update.apk", exchange -> send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath())));
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void info(HttpExchange exchange) throws IOException {
    byte[] data = Files.readAllBytes(file.toPath());
    StringBuilder json = new StringBuilder("{\"versionCode\":").append(versionCode)
        .append(",\"versionName\":").append(quote(versionName)).append(",\"notes\":[");
    for (int i = 0; i < notes.size(); i++) json.append(i > 0 ? "," : "").append(quote(notes.get(i)));
    String host = exchange.getRequestHeaders().getFirst("Host");
    json.append("],\"url\":").append(quote("http://" + host + "/update.apk"))
        .append(",\"sizeBytes\":").append(data.length)
        .append(",\"sha256\":").append(quote(sha256(data))).append('}');
    send(exchange, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String sha256(byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String quote(String text) {
    StringBuilder out = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    return out.append('"').toString();
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 4) {
      System.err.println("usage: UpdateServer PORT FILE VERSION_CODE VERSION_NAME [NOTE ...]");
      System.exit(2);
    }
    List<String> notes = Arrays.asList(args).subList(4, args.length);
    UpdateServer server = new UpdateServer(new File(args[1]), Integer.parseInt(args[2]), args[3], notes);
    System.out.println("update server on http://127.0.0.1:" + server.start(Integer.parseInt(args[0])) + "/update.json");
  }
}
