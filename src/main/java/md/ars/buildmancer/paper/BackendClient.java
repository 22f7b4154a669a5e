/*
 * Sends JSON POST requests to the Buildmancer service and maps each reply onto a Dto response
 * class. Each public call serializes a request DTO with the shared Gson and passes it to post.
 * Post builds the URL from the plugin's configured base, adds the bearer token, reads the body
 * through a size cap and parses it. The calls block, so the command code runs them off the main
 * thread. Transport, auth and parse failures surface as exceptions.
 */
package md.ars.buildmancer.paper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Paper-free HTTP client for the Buildmancer service (no world access). */
public final class BackendClient {

  private static final Gson GSON = new Gson();
  // Explicit connect timeout so an unreachable host fails instead of hanging.
  private static final HttpClient HTTP = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(30)).build();

  // Cap on how much of a response body is buffered.
  private static final long MAX_RESPONSE_BYTES = 32 * 1024 * 1024;

  private BackendClient() {
  }

  public static Dto.BuildResponse build(String message, int cx, int cz, int groundY,
      Dto.Terrain terrain, String player) throws Exception {
    return post("/build",
        GSON.toJson(new Dto.BuildRequest(message, cx, cz, groundY, terrain, player)),
        Dto.BuildResponse.class);
  }

  public static Dto.BuildResponse placePrefab(String intent, int[] center, String player)
      throws Exception {
    return post("/prefab/place", GSON.toJson(new Dto.PrefabPlaceRequest(intent, center, player)),
        Dto.BuildResponse.class);
  }

  public static Dto.LearnResponse learn(String filename, String base64) throws Exception {
    return post("/ingest", GSON.toJson(new Dto.LearnRequest(base64, filename)),
        Dto.LearnResponse.class);
  }

  private static <T> T post(String path, String body, Class<T> cls) throws Exception {
    // backendUrl() has had one trailing slash stripped, so a path starting with "/" joins cleanly.
    // The 120-second timeout covers the whole exchange, apart from the 30-second connect timeout.
    var b = HttpRequest.newBuilder(URI.create(BuildmancerPlugin.backendUrl() + path))
        .timeout(Duration.ofSeconds(120))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body));
    String token = BuildmancerPlugin.token();
    // token() falls back to the built-in token when the config leaves it blank, so with the shown
    // plugin code this header is sent.
    if (token != null && !token.isEmpty()) {
      b.header("Authorization", "Bearer " + token);
    }
    HttpResponse<InputStream> res = HTTP.send(b.build(),
        HttpResponse.BodyHandlers.ofInputStream());

    int sc = res.statusCode();
    // The body is read before the status check, so the stream is consumed and closed on every
    // path. An oversized body throws here, ahead of the auth check.
    String text = readBounded(res.body());

    // Auth failures get their own message, pointing at the one thing the player can fix.
    if (sc == 401 || sc == 403) {
      throw new IllegalStateException("the service rejected the request token (HTTP " + sc
          + ") — your Buildmancer plugin may be out of date; update it");
    }
    T parsed;
    try {
      // Any other status, including errors, is parsed as cls, so a JSON error body reaches callers
      // through fields such as error.
      parsed = GSON.fromJson(text, cls);
    } catch (Exception je) {
      throw new IllegalStateException("service returned HTTP " + sc + " (unreadable response)");
    }
    // Gson returns null for an empty body rather than throwing.
    if (parsed == null) {
      throw new IllegalStateException("service returned HTTP " + sc + " (empty response)");
    }
    return parsed;
  }

  /** Read a response body fully, but never buffer more than MAX_RESPONSE_BYTES. */
  private static String readBounded(InputStream in) throws Exception {
    try (var s = in) {
      var buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      long total = 0;
      int n;
      while ((n = s.read(chunk)) != -1) {
        total += n;
        // The total is checked before writing, so a 33,554,433-byte body throws without buffering
        // its final chunk.
        if (total > MAX_RESPONSE_BYTES) {
          throw new IllegalStateException(
              "service response exceeded " + (MAX_RESPONSE_BYTES / 1024 / 1024)
                  + " MB — refusing to buffer it");
        }
        buf.write(chunk, 0, n);
      }
      return buf.toString(StandardCharsets.UTF_8);
    }
  }
}
