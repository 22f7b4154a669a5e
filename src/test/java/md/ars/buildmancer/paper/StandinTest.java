package md.ars.buildmancer.paper;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.service.BuildService;

/** Runs the plug-in in the stand-in server, as it is loaded from plugins/, with the stand-in service. */
abstract class StandinTest {
  /** The build site 8 blocks ahead of the player at spawn, and the first layer above its ground. */
  static final int CX = 1, CZ = 9, Y = -60;

  @TempDir
  Path dir;
  Server server;
  HttpServer service;
  private int seen;

  /** Starts the build-service stand-in (a null token lets every request in) and returns its URL. */
  String serviceUrl(String token) throws Exception {
    service = BuildService.start(0, token);
    return "http://127.0.0.1:" + service.getAddress().getPort();
  }

  /** Writes plugins/Buildmancer/config.yml unless config is null, then enables the plug-in. */
  void enable(String config) throws Exception {
    Path file = dir.resolve("plugins/Buildmancer/config.yml");
    if (config != null) {
      Files.createDirectories(file.getParent());
      Files.writeString(file, config);
    }
    server = new Server(dir.toFile());
    seen = 0;
    server.enable(getClass().getClassLoader());
  }

  void enableWithService() throws Exception {
    enable("backend_url: " + serviceUrl(null) + "\n");
  }

  /** Runs ticks until the player is sent a new message that contains text; returns it. */
  String await(String text) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      for (int i = seen; i < server.player.messages.size(); i++) {
        if (server.player.messages.get(i).contains(text)) {
          seen = i + 1;
          return server.player.messages.get(i);
        }
      }
      server.tick();
      Thread.sleep(1);
    }
    return fail("no message with \"" + text + "\" in " + server.player.messages);
  }

  /** Plan ops written as (lenient) JSON, as the service sends them. */
  static List<Dto.Op> ops(String json) {
    return List.of(new Gson().fromJson(json, Dto.Op[].class));
  }

  String say(String line, String reply) throws InterruptedException {
    server.type(line);
    return await(reply);
  }

  long count(Material m, int x1, int y1, int z1, int x2, int y2, int z2) {
    long n = 0;
    for (int x = x1; x <= x2; x++)
      for (int y = y1; y <= y2; y++)
        for (int z = z1; z <= z2; z++)
          if (server.world.type(x, y, z) == m) n++;
    return n;
  }

  @AfterEach
  void stop() {
    if (server != null) server.disable();
    if (service != null) service.stop(0);
  }
}
