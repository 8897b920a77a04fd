/* Stand-in for Minecraft's CommandSourceStack: whoever runs a command; its replies are printed. */
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final PrintStream out;

    public CommandSourceStack(PrintStream out) {
        this.out = out;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        out.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        out.println(message.getString());
    }
}
