// Stand-in for the Paper server API: what a plugin sets to run its command.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
