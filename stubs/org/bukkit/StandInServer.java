// Stand-in for a Bukkit server, not a Minecraft server: it loads the plugin by its plugin.yml, then
// takes one action a line (players joining, typing commands, moving, dying; ticks passing) and
// prints one line for each thing that a player or the console receives.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer {
    static final String ACTIONS = """
            join NAME [op] | quit NAME | cmd NAME|console /COMMAND ARGS... | move NAME WORLD X Y Z [YAW PITCH]
            give NAME MATERIAL [AMOUNT] [offhand|feet|legs|chest|head] | set NAME level|exp|health|food VALUE
            effect NAME TYPE SECONDS [AMPLIFIER] | click NAME MATERIAL | die NAME | tick N | show NAME | stop""";

    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final File root;
    private final PrintStream out;
    private JavaPlugin plugin;

    final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("console", message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    /** root is the working directory, under which each plugin gets plugins/NAME/. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new World(name));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        server.load(new File(args.length > 0 ? args[0] : "target/EventTeleport.jar"));
        out.println("Actions: " + ACTIONS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.act(line);
        server.stop();
    }

    /** Loads the plugin in a jar or folder by its plugin.yml, as a Bukkit server does, and enables it. */
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = Objects.requireNonNull(loader.findResource("plugin.yml"), "no plugin.yml in " + file);
        FileConfiguration description;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        if (description.get("commands") instanceof Map<?, ?> declared) declared.forEach((label, properties) -> {
            Command command = new Command(label.toString());
            commands.put(command.getName(), command);
            if (properties instanceof Map<?, ?> p && p.get("aliases") instanceof List<?> aliases) aliases.forEach(a -> commands.put(a.toString(), command));
        });
        if (description.get("permissions") instanceof Map<?, ?> declared) declared.forEach((permission, properties) -> {
            if (properties instanceof Map<?, ?> p && Boolean.TRUE.equals(p.get("default"))) defaultPermissions.add(permission.toString());
        });
        plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(root, "plugins/" + name), commands, new Logger(name, null) {
            @Override public void log(LogRecord record) { console.sendMessage("[" + name + "] " + record.getMessage()); }
        });
        // Only onEnable is called here, whereas a real Bukkit server calls the plugin's onLoad
        // before onEnable.
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        // Only the plugin's onDisable runs and players stay online, whereas a real server stop
        // also disconnects every player.
        plugin.onDisable();
    }

    /** Does one action; a bad one is answered with what was wrong. */
    public void act(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
                case "quit" -> { Player p = online(a[1]); pluginManager.callEvent(new PlayerQuitEvent(p)); p.setOnline(false); out.println(p.getName() + " left the game"); }
                case "cmd" -> command(a[1].equals("console") ? console : online(a[1]), line.trim().split("\\s+", 3)[2]);
                case "move" -> online(a[1]).teleport(new Location(Objects.requireNonNull(worlds.get(a[2]), "no world " + a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                        a.length > 6 ? Float.parseFloat(a[6]) : 0, a.length > 7 ? Float.parseFloat(a[7]) : 0));
                case "give" -> give(online(a[1]), new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1), a.length > 4 ? a[4] : "");
                case "set" -> set(online(a[1]), a[2], a[3]);
                case "effect" -> online(a[1]).addPotionEffect(new PotionEffect(PotionEffectType.valueOf(a[2].toUpperCase()), Integer.parseInt(a[3]) * 20, a.length > 4 ? Integer.parseInt(a[4]) : 0));
                case "click" -> click(online(a[1]), Material.valueOf(a[2].toUpperCase()));
                case "die" -> die(online(a[1]));
                // Scheduled tasks run only when a tick action advances the clock, unlike a real
                // server, where about 20 ticks pass each second on their own.
                case "tick" -> scheduler.tick(Long.parseLong(a[1]));
                case "show" -> show(online(a[1]));
                default -> out.println("Unknown action. Actions: " + ACTIONS);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.println("Too few words. Actions: " + ACTIONS);
        } catch (RuntimeException e) {
            out.println("Error: " + e + (e.getCause() != null ? " caused by " + e.getCause() : ""));
        }
    }

    /** Prints what who receives, one line for each line of the message. */
    public void print(String who, String message) {
        for (String line : message.split("\n")) out.println("[" + who + "] " + line);
    }

    public boolean givesByDefault(String permission) { return defaultPermissions.contains(permission); }

    Stream<Player> online() { return players.values().stream().filter(Player::isOnline); }

    Player player(String name) { return players.computeIfAbsent(name.toLowerCase(), k -> new Player(name, worlds.get("world").getSpawnLocation())); }

    private Player online(String name) {
        Player p = players.get(name.toLowerCase());
        if (p == null || !p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void join(String name, boolean op) {
        Player p = player(name);
        if (p.isOnline()) throw new IllegalArgumentException(name + " is already online");
        p.setOnline(true);
        p.setOp(op);
        out.println(p.getName() + " joined the game" + (op ? " as op" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    /** A player's command line goes through PlayerCommandPreprocessEvent first; a cancelled one does not run. */
    private void command(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine : "/" + commandLine;
        // The command runs from the line as typed, not from the event's message, so a listener
        // that changes it with setMessage has no effect here, unlike a real server.
        if (sender instanceof Player p && pluginManager.callEvent(new PlayerCommandPreprocessEvent(p, line)).isCancelled()) return;
        String[] words = line.substring(1).split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void give(Player p, ItemStack item, String slot) {
        PlayerInventory inventory = p.getInventory();
        int armor = List.of("feet", "legs", "chest", "head").indexOf(slot);
        if (slot.equals("offhand")) inventory.setItemInOffHand(item);
        else if (armor >= 0) {
            ItemStack[] contents = inventory.getArmorContents();
            contents[armor] = item;
            inventory.setArmorContents(contents);
        } else {
            ItemStack[] contents = inventory.getContents();
            int free = Arrays.asList(contents).indexOf(null);
            if (free < 0) throw new IllegalStateException(p.getName() + "'s inventory is full");
            contents[free] = item;
            inventory.setContents(contents);
        }
    }

    private void set(Player p, String what, String value) {
        switch (what) {
            case "level" -> p.setLevel(Integer.parseInt(value));
            case "exp" -> p.setExp(Float.parseFloat(value));
            case "health" -> p.setHealth(Double.parseDouble(value));
            case "food" -> p.setFoodLevel(Integer.parseInt(value));
            default -> throw new IllegalArgumentException("set takes level, exp, health or food");
        }
    }

    private void click(Player p, Material block) {
        boolean cancelled = pluginManager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, new Block(block))).isCancelled();
        out.println(p.getName() + " right-clicks " + block + (cancelled ? ": cancelled" : ""));
    }

    /** Death as a server does it: the listeners decide drops, dropped exp and what is kept; then respawn with full health. */
    private void die(Player p) {
        PlayerInventory inventory = p.getInventory();
        List<ItemStack> drops = new ArrayList<>();
        Stream.of(inventory.getContents(), inventory.getArmorContents(), new ItemStack[] {inventory.getItemInOffHand()})
                .flatMap(Arrays::stream).filter(i -> i != null && i.getType() != Material.AIR).forEach(drops::add);
        PlayerDeathEvent death = pluginManager.callEvent(new PlayerDeathEvent(p, drops, Math.min(p.getLevel() * 7, 100)));
        if (!death.getKeepInventory()) inventory.clear();
        if (!death.getKeepLevel()) { p.setLevel(0); p.setExp(0); }
        p.getActivePotionEffects().forEach(e -> p.removePotionEffect(e.getType()));
        out.println(p.getName() + " died; dropped " + death.getDrops() + " and " + death.getDroppedExp() + " exp");
        // Respawn follows at once in this stub. On a real server the player stays dead until the
        // client asks to respawn.
        PlayerRespawnEvent respawn = pluginManager.callEvent(new PlayerRespawnEvent(p, worlds.get("world").getSpawnLocation()));
        p.setLocation(respawn.getRespawnLocation());
        p.setHealth(20);
        p.setFoodLevel(20);
        out.println(p.getName() + " respawned at " + p.getLocation());
    }

    private void show(Player p) {
        PlayerInventory inventory = p.getInventory();
        out.println(p.getName() + " at " + p.getLocation() + "; level " + p.getLevel() + ", exp " + p.getExp() + ", health " + p.getHealth() + ", food " + p.getFoodLevel());
        out.println(p.getName() + " inventory " + Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList()
                + ", armor " + Arrays.toString(inventory.getArmorContents()) + ", off-hand " + inventory.getItemInOffHand() + ", effects " + p.getActivePotionEffects());
    }
}
