/*
 * Stand-in for Paper's Player: stands on the ground at spawn looking along +z, prints what it is
 * sent and keeps it in messages.
 */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public class Player implements CommandSender {
  public final List<String> messages = new CopyOnWriteArrayList<>();
  private final UUID id = UUID.randomUUID();
  /** The world the player is in. */
  public World world;

  public Player(World world) {
    this.world = world;
  }

  public World getWorld() {
    return world;
  }

  public UUID getUniqueId() {
    return id;
  }

  public Location getEyeLocation() {
    return new Location(0.5, World.GROUND_Y + 2.62, 0.5, new Vector(0, 0, 1));
  }

  @Override
  public void sendMessage(Component message) {
    CommandSender.super.sendMessage(message);
    messages.add(PlainTextComponentSerializer.plainText().serialize(message));
  }
}
