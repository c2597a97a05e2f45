// Stand-in for the Bukkit API: a command that plugin.yml declares, run by the executor set on it.
package org.bukkit.command;

public final class Command {
    private final String name;
    private CommandExecutor executor;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /**
     * No permission check and no usage message on a false result here, unlike Bukkit's plugin
     * commands.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
