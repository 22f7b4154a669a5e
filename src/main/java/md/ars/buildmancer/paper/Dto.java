package md.ars.buildmancer.paper;

import java.util.List;

/** Wire DTOs for the service's /build, /prefab/place and /ingest JSON contracts. */
public final class Dto {

  private Dto() {
  }

  // ---- Response: BuildResponse = {chat, source, plan, error} ----

  public static final class Op {
    /**
     * Field names must match the JSON keys exactly, because Gson maps by name. The plugin itself
     * only builds "fill" ops, using from, to and block.
     */
    public String op;
    public int[] from;
    public int[] to;
    public int[] at;
    public String block;
    public String replace;
  }

  public static final class Plan {
    public String kind;
    public String style;
    public List<Op> ops;
    public long blocks;
    /**
     * Read as six ints {x1, y1, z1, x2, y2, z2} when /bm edit clears the old build.
     */
    public int[] bounds;
    /**
     * May be null; the command passes an empty string in its place.
     */
    public String tp;
  }

  public static final class BuildResponse {
    public String chat;
    public String source;
    public Plan plan;
    public String error;
  }

  // ---- Requests ----

  /** {@code style} is part of the request contract; the plugin leaves it unset. */
  public static final class BuildRequest {
    public String message;
    public int cx;
    public int cz;
    public int groundY;
    /**
     * Gson omits null fields by default, so this key is absent from the sent JSON.
     */
    public String style;
    public Terrain terrain;
    public String player;

    public BuildRequest(String message, int cx, int cz, int groundY, Terrain terrain,
        String player) {
      this.message = message;
      this.cx = cx;
      this.cz = cz;
      this.groundY = groundY;
      this.terrain = terrain;
      this.player = player;
    }
  }

  /** Compact ground model: heights[i + j*w] = ground y at (x0 + i*stride, z0 + j*stride). */
  public static final class Terrain {
    /**
     * Example: cx=100, radius 40, stride 2 gives x0=60, w=41 and 1681 heights; i=3 is x=66.
     */
    public int x0;
    public int z0;
    public int stride;
    public int w;
    public int[] heights;

    public Terrain(int x0, int z0, int stride, int w, int[] heights) {
      this.x0 = x0;
      this.z0 = z0;
      this.stride = stride;
      this.w = w;
      this.heights = heights;
    }
  }

  public static final class PrefabPlaceRequest {
    public String intent;
    /**
     * {x, y, z}, where y is one above ground.
     */
    public int[] center;
    public String player;

    public PrefabPlaceRequest(String intent, int[] center, String player) {
      this.intent = intent;
      this.center = center;
      this.player = player;
    }
  }

  /** Base64-encoded schematic bytes, at most 16 MB. */
  public static final class LearnRequest {
    public String file;
    public String filename;

    /**
     * The content comes first and the name second; callers pass (base64, filename) in that order.
     */
    public LearnRequest(String file, String filename) {
      this.file = file;
      this.filename = filename;
    }
  }

  // ---- Response: LearnResponse = {ok, learned_styles, learned_count, counts, error} ----

  public static final class Counts {
    public int lessons;
    public int elements;
    public int styles;
    public int prefabs;
  }

  public static final class LearnResponse {
    /**
     * snake_case names mirror the response's JSON keys.
     */
    public boolean ok;
    public List<String> learned_styles;
    public int learned_count;
    public Counts counts;
    public String error;
  }
}
