/* Stand-in for Paper's PluginManager: calls each @EventHandler method that takes the event. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
  private final List<Consumer<Object>> handlers = new ArrayList<>();

  /**
   * The plugin argument is ignored, and only the listener's own declared methods are scanned;
   * Paper also checks each handler's signature and orders handlers by priority.
   */
  public void registerEvents(Listener listener, JavaPlugin plugin) {
    for (Method m : listener.getClass().getDeclaredMethods()) {
      if (!m.isAnnotationPresent(EventHandler.class)) continue;
      m.setAccessible(true);
      handlers.add(event -> {
        if (!m.getParameterTypes()[0].isInstance(event)) return;
        try {
          m.invoke(listener, event);
        } catch (ReflectiveOperationException e) {
          // A handler's exception leaves callEvent here, wrapped; Paper logs it and goes on to the
          // next handler.
          throw new IllegalStateException(e);
        }
      });
    }
  }

  public void callEvent(Object event) {
    handlers.forEach(h -> h.accept(event));
  }
}
