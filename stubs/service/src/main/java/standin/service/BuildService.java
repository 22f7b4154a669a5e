/*
 * Stand-in for the Buildmancer build service, not the real one: it designs nothing. /build answers
 * a hollow box, /ingest keeps a schematic as a prefab and /prefab/place places a kept one, each
 * computed from the request. Listens on the loopback address only:
 * java -jar service-standin.jar <port> [token]
 */
package standin.service;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sandrohc.schematic4j.SchematicLoader;
import net.sandrohc.schematic4j.schematic.Schematic;

/**
 * Requests for all three paths go through answer, which checks the bearer token, passes the
 * request body as text to the route and sends whatever the route returns as JSON. The build and
 * place routes each turn a request into a plan: a list of fill or set ops, a block count and the
 * bounds. The place route can only find prefabs that the ingest route has already stored in the
 * shared prefabs map, under the file name lower-cased and without its extension. A
 * RuntimeException in a route gives a 400 with its message, while an error map returned by place
 * or ingest is still sent with status 200.
 */
public final class BuildService {
  private static final Gson GSON = new Gson();
  /**
   * Block words that build recognises; the first of them to appear in the message wins, and stone
   * is used when none appears.
   */
  private static final List<String> BLOCKS =
      List.of("stone", "cobblestone", "oak_planks", "bricks", "glass");

  /**
   * Ground samples: sample i lies at x0 + (i mod w)·stride, z0 + (i div w)·stride, which is how
   * build reads them.
   */
  record Terrain(int x0, int z0, int stride, int w, int[] heights) {
  }

  record BuildRequest(String message, int cx, int cz, int groundY, Terrain terrain) {
  }

  record PlaceRequest(String intent, int[] center) {
  }

  record IngestRequest(String file, String filename) {
  }

  /**
   * Filled by ingest and read by place; a later file with the same key replaces the earlier
   * prefab.
   */
  private final Map<String, Schematic> prefabs = new ConcurrentHashMap<>();
  private final String token;

  private BuildService(String token) {
    this.token = token;
  }

  /** Starts the service on the port (0 picks a free one); a null token lets every request in. */
  public static HttpServer start(int port, String token) throws IOException {
    BuildService service = new BuildService(token);
    HttpServer http =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/build", ex -> service.answer(ex, service::build));
    http.createContext("/prefab/place", ex -> service.answer(ex, service::place));
    http.createContext("/ingest", ex -> service.answer(ex, service::ingest));
    http.start();
    return http;
  }

  public static void main(String[] args) throws IOException {
    HttpServer http = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    System.out.println("Build service stand-in on http://127.0.0.1:" + http.getAddress().getPort());
  }

  private void answer(HttpExchange ex, Function<String, Object> route) throws IOException {
    int status = 200;
    Object out;
    // With a token, the Authorization header must equal "Bearer " plus the token exactly, so a
    // request without the header gets a 401.
    if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
      out = Map.of("error", "unauthorized");
    } else {
      try {
        out = route.apply(new String(ex.getRequestBody().readAllBytes(), UTF_8));
      } catch (RuntimeException e) {
        status = 400;
        // String.valueOf turns a null exception message into "null", because Map.of rejects null
        // values.
        out = Map.of("error", String.valueOf(e.getMessage()));
      }
    }
    byte[] body = GSON.toJson(out).getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }

  /** A hollow box: side is the message's first number, height its last (5 without one). */
  private Object build(String json) {
    BuildRequest r = GSON.fromJson(json, BuildRequest.class);
    List<Integer> numbers = new ArrayList<>();
    Matcher m = Pattern.compile("\\d+").matcher(r.message());
    while (m.find()) {
      numbers.add(Integer.parseInt(m.group()));
    }
    // "a 7 by 7 tower 12 high" gives side 7 and height 12; with a single number, as in "box 4",
    // side and height are both 4.
    int side = numbers.isEmpty() ? 5 : numbers.get(0);
    int height = numbers.isEmpty() ? 5 : numbers.get(numbers.size() - 1);
    String block = "minecraft:" + Arrays.stream(r.message().toLowerCase(Locale.ROOT).split("\\W+"))
        .filter(BLOCKS::contains).findFirst().orElse("stone");
    // Integer halving centres the footprint: cx 1 with side 5 gives x from -1 to 3, and side 4
    // gives -1 to 2, one block more below cx than above it.
    int x1 = r.cx() - side / 2, z1 = r.cz() - side / 2, y1 = r.groundY();
    int x2 = x1 + side - 1, z2 = z1 + side - 1, y2 = y1 + height - 1;
    List<Map<String, Object>> ops = new ArrayList<>();
    long blocks = 0;
    // A side or height of 0 leaves ops empty and blocks at 0, but bounds and tp are still
    // reported.
    if (side > 0 && height > 0) {
      ops.add(fill(x1, y1, z1, x2, y2, z2, block));
      blocks = (long) side * side * height;
      // The air fill hollows out everything but a one-block shell: side 5, height 5 counts 125 −
      // 27 = 98 blocks.
      if (side > 2 && height > 2) {
        ops.add(fill(x1 + 1, y1 + 1, z1 + 1, x2 - 1, y2 - 1, z2 - 1, "minecraft:air"));
        blocks -= (long) (side - 2) * (side - 2) * (height - 2);
      }
      // Where the ground under the footprint lies lower, fill from its lowest point up.
      Terrain t = r.terrain();
      int low = r.groundY();
      // Only samples inside the footprint count, and low never rises above groundY.
      for (int i = 0; i < t.heights().length; i++) {
        int x = t.x0() + i % t.w() * t.stride(), z = t.z0() + i / t.w() * t.stride();
        if (x >= x1 && x <= x2 && z >= z1 && z <= z2) low = Math.min(low, t.heights()[i]);
      }
      // With groundY -60 and a lowest sample of -62 under a side-5 box, this fills y -62 to -61
      // and adds 25·2 = 50 blocks.
      if (low < r.groundY()) {
        ops.add(fill(x1, low, z1, x2, r.groundY() - 1, z2, block));
        blocks += (long) side * side * (r.groundY() - low);
      }
    }
    Map<String, Object> plan = Map.of("kind", "box", "ops", ops, "blocks", blocks,
        "bounds", new int[]{x1, y1, z1, x2, y2, z2},
        "tp", "/tp " + r.cx() + " " + r.groundY() + " " + (z1 - 2));
    return Map.of("chat", "A " + side + "×" + side + "×" + height + " " + block + " box.",
        "source", "stand-in", "plan", plan);
  }

  private static Map<String, Object> fill(int x1, int y1, int z1, int x2, int y2, int z2,
      String block) {
    return Map.of("op", "fill", "from", new int[]{x1, y1, z1}, "to", new int[]{x2, y2, z2},
        "block", block);
  }

  /** The kept prefab named in the intent, bottom layer at center and centred on it in x and z. */
  private Object place(String json) {
    PlaceRequest r = GSON.fromJson(json, PlaceRequest.class);
    String intent = r.intent().toLowerCase(Locale.ROOT);
    // The first kept name that the intent contains is chosen; when several match, the map's
    // iteration order decides.
    String name = prefabs.keySet().stream().filter(intent::contains).findFirst().orElse(null);
    if (name == null) return Map.of("error", "no learned prefab matches \"" + r.intent() + "\"");
    Schematic s = prefabs.get(name);
    // For example, width 5 at centre x 10 gives x0 8, so the prefab covers x 8 to 12.
    int x0 = r.center()[0] - s.width() / 2, y0 = r.center()[1], z0 = r.center()[2] - s.length() / 2;
    List<Map<String, Object>> ops = new ArrayList<>();
    // Air blocks are left out, so the plan holds no air and blocks counts only the set ops.
    s.blocks().filter(p -> !p.right().block().endsWith(":air")).forEach(p -> ops.add(Map.of(
        "op", "set", "block", p.right().name(),
        "at", new int[]{x0 + p.left().x(), y0 + p.left().y(), z0 + p.left().z()})));
    Map<String, Object> plan = Map.of("kind", "prefab", "ops", ops, "blocks", ops.size(),
        "bounds", new int[]{x0, y0, z0, x0 + s.width() - 1, y0 + s.height() - 1, z0 + s.length() - 1});
    return Map.of("chat", "Placing the prefab \"" + name + "\".", "source", "stand-in", "plan", plan);
  }

  /** Keeps the schematic as a prefab named after the file; learns no styles. */
  private Object ingest(String json) {
    IngestRequest r = GSON.fromJson(json, IngestRequest.class);
    Schematic s;
    try {
      // Any failure, whether in base64 decoding or in loading, is returned as an error map rather
      // than a 400.
      s = SchematicLoader.load(new ByteArrayInputStream(Base64.getDecoder().decode(r.file())));
    } catch (Exception e) {
      return Map.of("error", r.filename() + " is not a schematic I can read (" + e + ")");
    }
    // Only the last extension is stripped before lower-casing, so "Tower.Small.schem" is kept as
    // "tower.small", the key that place looks for in an intent.
    prefabs.put(r.filename().replaceFirst("\\.[^.]*$", "").toLowerCase(Locale.ROOT), s);
    return Map.of("ok", true, "learned_styles", List.of(), "learned_count", 1,
        "counts", Map.of("styles", 0, "prefabs", prefabs.size()));
  }
}
