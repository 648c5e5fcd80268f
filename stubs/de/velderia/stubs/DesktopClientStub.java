/*
 * STAND-IN for the Windows desktop client, which is not part of this project: a small HTTP server
 * on this machine that the Wi-Fi jobs of the app talk to. It makes a six-digit pairing code and
 * prints the connection code (HOST-PORT-CODE) that the app's ConnectionCode parses, serves
 * /velderia-status (the last import result), /velderia-inventory (an inventory JSON from a file)
 * and POST /velderia-scan: checks X-Velderia-Pairing (401), refuses bodies over 8 MiB (413), keeps
 * the container and answers the HMAC-SHA256 receipt of the body keyed with the pairing code. Given
 * the export passphrase it opens the container and counts the scans for the import result.
 *
 * Start: java DesktopClientStub.java [--host 127.0.0.1] [--port 8642] [--inventory FILE]
 *        [--passphrase TEXT] [--out DIR]
 */
package de.velderia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesktopClientStub {
  static final int MAX_BODY = 8 * 1024 * 1024;

  private final HttpServer server;
  private final String pairingCode;
  private final Path inventory;
  private final String passphrase;
  private final Path out;
  private volatile String lastResult = "{\"Vorhanden\":false}";
  private volatile byte[] lastPayload;

  public DesktopClientStub(String host, int port, Path inventory, String passphrase, Path out) throws IOException {
    this.pairingCode = String.format("%06d", new SecureRandom().nextInt(1_000_000));
    this.inventory = inventory;
    this.passphrase = passphrase;
    this.out = out;
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/velderia-status", ex -> get(ex, () -> lastResult));
    server.createContext("/velderia-inventory", ex -> get(ex, () -> inventory == null
        ? "{\"Format\":\"Velderia-MobileInventory\",\"Artikel\":[]}"
        : Files.readString(inventory, StandardCharsets.UTF_8)));
    server.createContext("/velderia-scan", this::scan);
  }

  public DesktopClientStub start() { server.start(); return this; }
  public void stop() { server.stop(0); }
  public int port() { return server.getAddress().getPort(); }
  public String pairingCode() { return pairingCode; }
  public byte[] lastPayload() { return lastPayload; }
  public String connectionCode() { return server.getAddress().getHostString() + "-" + port() + "-" + pairingCode; }

  private interface Body { String get() throws IOException; }

  private boolean paired(HttpExchange ex) throws IOException {
    if (pairingCode.equals(ex.getRequestHeaders().getFirst("X-Velderia-Pairing"))) return true;
    answer(ex, 401, "Kopplungscode falsch");
    return false;
  }

  private void get(HttpExchange ex, Body body) throws IOException {
    if (!"GET".equals(ex.getRequestMethod())) { answer(ex, 405, ""); return; }
    if (paired(ex)) answer(ex, 200, body.get());
  }

  private void scan(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, ""); return; }
    if (!paired(ex)) return;
    byte[] body = readAtMost(ex.getRequestBody(), MAX_BODY);
    if (body == null) { answer(ex, 413, "zu groß"); return; }
    lastPayload = body;
    if (out != null) Files.write(Files.createDirectories(out).resolve("scan-" + System.currentTimeMillis() + ".velderia-scan"), body);
    lastResult = importResult(body);
    answer(ex, 200, receipt(body, pairingCode));
  }

  /** The import result: scans counted from the opened container, or none when it can't be opened. */
  private String importResult(byte[] container) {
    if (passphrase == null) return "{\"Vorhanden\":false}";
    try {
      String json = new String(open(container, passphrase.toCharArray()), StandardCharsets.UTF_8);
      Matcher codes = Pattern.compile("\"Code\"\\s*:").matcher(json);
      int total = 0;
      while (codes.find()) total++;
      return "{\"Vorhanden\":true,\"Uebernommen\":" + total + ",\"Gesamt\":" + total
          + ",\"Uebersprungen\":0,\"Fehlgeschlagen\":0}";
    } catch (Exception e) {
      return "{\"Vorhanden\":true,\"Uebernommen\":0,\"Gesamt\":0,\"Uebersprungen\":0,\"Fehlgeschlagen\":1}";
    }
  }

  /** Opens the app's passphrase container: "VPB1", iterations, 16-byte salt, 12-byte nonce, AES-GCM. */
  static byte[] open(byte[] container, char[] passphrase) throws Exception {
    ByteBuffer in = ByteBuffer.wrap(container);
    byte[] magic = new byte[4];
    in.get(magic);
    if (!Arrays.equals(magic, "VPB1".getBytes(StandardCharsets.US_ASCII))) throw new IllegalArgumentException("kein Container");
    int iterations = in.getInt();
    byte[] salt = new byte[16];
    byte[] nonce = new byte[12];
    in.get(salt).get(nonce);
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(passphrase, salt, iterations, 256)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    cipher.updateAAD(container, 0, in.position());
    return cipher.doFinal(container, in.position(), container.length - in.position());
  }

  static String receipt(byte[] payload, String code) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return "PIKINAJAACK1 " + Base64.getEncoder().encodeToString(mac.doFinal(payload));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] readAtMost(InputStream in, int limit) throws IOException {
    byte[] data = in.readNBytes(limit + 1);
    return data.length > limit ? null : data;
  }

  private static void answer(HttpExchange ex, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) ex.getResponseBody().write(bytes);
    ex.close();
  }

  public static void main(String[] args) throws Exception {
    String host = "127.0.0.1", passphrase = null;
    int port = Integer.parseInt(System.getProperty("velderia.port", "8642"));
    Path inventory = null, out = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--host": host = args[i + 1]; break;
        case "--port": port = Integer.parseInt(args[i + 1]); break;
        case "--inventory": inventory = Path.of(args[i + 1]); break;
        case "--passphrase": passphrase = args[i + 1]; break;
        case "--out": out = Path.of(args[i + 1]); break;
        default: throw new IllegalArgumentException("Unbekannte Option " + args[i]);
      }
    }
    DesktopClientStub stub = new DesktopClientStub(host, port, inventory, passphrase, out).start();
    System.out.println("Verbindungscode: " + stub.connectionCode());
  }
}
