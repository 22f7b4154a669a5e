/* Stand-in for Paper's CommandSender: a message is printed as plain text. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender extends Audience {
  @Override
  default void sendMessage(Component message) {
    System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
  }
}
