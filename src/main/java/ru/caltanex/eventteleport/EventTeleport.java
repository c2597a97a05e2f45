/*
 * Runs a server event that players join through a two-step chat confirmation. They are teleported
 * to a stored point and later leave or are sent back to where they stood. On the first confirmed
 * entry the player's position goes into backLocations. When inventory saving is on, their items,
 * levels, health, food and effects are also copied into parallel maps keyed by player UUID, and
 * restorePlayerState consumes that copy on the exit paths: /event back, admin kick or blacklist,
 * death, rejoin after quitting, event end and plugin disable. Membership in backLocations is the
 * shared test for being at the event, used by the entry limit and by the ender chest and death
 * listeners. An admin must run /ea set before anyone can enter, /ea close or a scheduled task
 * stops new entries, and /ea end returns everyone and clears all state; a YAML blacklist of
 * permanent or timed entries is checked at both entry steps.
 */
package ru.caltanex.eventteleport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * One instance is both the executor for /event and /eventadmin and the listener for the events
 * below, so all state sits in its fields. Only the event point, the settings and the blacklist are
 * written to YAML; everything else lives in memory.
 */
public final class EventTeleport extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Return point per player currently at the event; a present key is what the code treats as
     * being at the event. Its size is the head count checked against max-players, and entries are
     * removed, not just read, whenever the player is sent back.
     */
    private final Map<UUID, Location> backLocations = new HashMap<>();
    /**
     * Epoch-millisecond time at which each player was last shown the confirm button; /event
     * confirm accepts it for up to 30 000 ms and removes it on every outcome of that subcommand.
     */
    private final Map<UUID, Long> confirmationQueue = new HashMap<>();

    // Хранилище данных инвентаря
    private final Map<UUID, List<Map<String, Object>>> savedInventories = new HashMap<>();
    /**
     * Together with savedInventories above, these maps form one snapshot per player, filled only
     * at the first confirmed entry while save-inventory is on; restorePlayerState removes each
     * part as it applies it, so a snapshot is used at most once.
     */
    private final Map<UUID, List<Map<String, Object>>> savedArmor = new HashMap<>();
    /**
     * Holds a null value, not a missing key, when the off hand was empty, so restoring still
     * empties whatever the player holds there.
     */
    private final Map<UUID, Map<String, Object>> savedOffHand = new HashMap<>();
    private final Map<UUID, Integer> savedLevels = new HashMap<>();
    private final Map<UUID, Float> savedExp = new HashMap<>();
    private final Map<UUID, Double> savedHealth = new HashMap<>();
    private final Map<UUID, Integer> savedFood = new HashMap<>();
    /**
     * A separate list built from the active effects at entry, so later changes to the player's
     * effects do not alter it.
     */
    private final Map<UUID, Collection<PotionEffect>> savedEffects = new HashMap<>();

    // Трекеры
    private final Set<UUID> usedEntrance = new HashSet<>();
    /**
     * Players removed by /ea kick; both /event steps refuse them until /ea set or /ea end clears
     * the set. usedEntrance above likewise blocks a second entry while one-time-entrance is on.
     */
    private final Set<UUID> kickedPlayers = new HashSet<>();
    /**
     * Players who quit while at the event; onPlayerJoin returns and restores them only if their
     * return point still exists when they come back.
     */
    private final Set<UUID> pendingRestoreOnJoin = new HashSet<>();

    /**
     * Active means an event exists and /event back works; registration open additionally allows
     * entry. Registration can close while the event stays active, but it is opened only together
     * with activating the event in /ea set.
     */
    private boolean isEventActive = false;
    private boolean isRegistrationOpen = false;
    /**
     * Pending task that closes registration after the timed window; close, set and end cancel and
     * null it so it cannot fire for a later event.
     */
    private BukkitTask autoCloseTask = null;

    /**
     * Blacklist entries live under players.<uuid> with name, reason and expiry, where an expiry of
     * -1 means permanent and any other value is an epoch-millisecond deadline.
     */
    private File blacklistFile;
    private FileConfiguration blacklistConfig;

    @Override
    public void onEnable() {
        // Defaults are registered and saved before anything reads the configuration, and the
        // blacklist is loaded before any command can reach checkBlacklist.
        setupConfig();
        createBlacklistConfig();

        // getCommand returns null for a command that plugin.yml does not declare, so each executor
        // is set only when its command exists.
        if (getCommand("event") != null) getCommand("event").setExecutor(this);
        if (getCommand("eventadmin") != null) getCommand("eventadmin").setExecutor(this);

        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("EventTeleport успешно включен / Successfully enabled!");
    }

    @Override
    public void onDisable() {
        // Cancelling the auto-close task keeps it from running after the plugin is disabled.
        if (autoCloseTask != null) autoCloseTask.cancel();

        // Return points and snapshots exist only in memory, so online players still at the event
        // are sent back and restored here before they are lost.
        for (Map.Entry<UUID, Location> entry : backLocations.entrySet()) {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p != null && p.isOnline()) {
                p.teleport(entry.getValue());
                if (getConfig().getBoolean("save-inventory", true)) {
                    restorePlayerState(p);
                }
            }
        }
    }

    /**
     * Looks up messages.<lang>.<path> for the configured language, lowercased so RU and ru match,
     * and converts & color codes. A missing key yields a red placeholder naming the path instead
     * of null, so callers can append to the result or call replace on it without a null check.
     */
    private String msg(String path) {
        String lang = getConfig().getString("lang", "ru").toLowerCase();
        String message = getConfig().getString("messages." + lang + "." + path);
        if (message == null) return "§cMissing translation: " + path;
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Dispatches on the command name, then on the first argument. Each branch sends its own
     * feedback and returns true.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {

        if (command.getName().equalsIgnoreCase("event")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(msg("only-players"));
                return true;
            }

            // With no arguments the player asks to enter. The checks run in order: active,
            // registration open, blacklist, kicked, capacity, recent prompt, one-time use and
            // event point. Only when all pass is the clickable button sent and the prompt time
            // recorded.
            if (args.length == 0) {
                if (!isEventActive) { player.sendMessage(msg("no-event")); return true; }
                if (!isRegistrationOpen) { player.sendMessage(msg("time-expired")); return true; }

                if (checkBlacklist(player)) return true;
                if (kickedPlayers.contains(player.getUniqueId())) { player.sendMessage(msg("you-are-kicked")); return true; }

                int maxPlayers = getConfig().getInt("max-players", 50);
                // A max-players value of 0 or below disables the limit. Example: with 50 set and
                // 50 return points stored, the next request is refused; a player leaving frees the
                // slot because their entry is removed.
                if (maxPlayers > 0 && backLocations.size() >= maxPlayers) {
                    player.sendMessage(msg("event-full"));
                    return true;
                }

                if (confirmationQueue.containsKey(player.getUniqueId())) {
                    // A new prompt is refused only while fewer than 30 s have passed since the last.
                    long elapsedSeconds = (System.currentTimeMillis() - confirmationQueue.get(player.getUniqueId())) / 1000;
                    // Whole seconds are compared after integer division, so a prompt 29 999 ms old
                    // counts as 29 and is refused, while one 30 000 ms old gives 30 and a new
                    // button is sent.
                    if (elapsedSeconds < 30) { player.sendMessage(msg("already-sent")); return true; }
                }

                if (getConfig().getBoolean("one-time-entrance", true) && usedEntrance.contains(player.getUniqueId())) {
                    player.sendMessage(msg("one-chance-error"));
                    return true;
                }

                Location eventLoc = getEventLocation();
                if (eventLoc == null) { player.sendMessage(msg("no-location-set")); return true; }

                player.sendMessage(msg("confirm-question"));
                TextComponent button = new TextComponent(msg("button-text"));
                button.setBold(true);
                // Clicking runs /event confirm as the player, which lands in the confirm branch
                // below.
                button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/event confirm"));
                button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(msg("button-hover")).color(net.md_5.bungee.api.ChatColor.GRAY).create()));

                player.spigot().sendMessage(button);
                // The time is recorded after sending and starts the window that both the resend
                // check above and the confirm step measure.
                confirmationQueue.put(player.getUniqueId(), System.currentTimeMillis());
                return true;
            }

            // Confirm repeats the entry checks because state may have changed since the prompt,
            // then accepts the prompt only if it is at most 30 000 ms old. A missing or older
            // prompt falls through to confirm-expired.
            if (args[0].equalsIgnoreCase("confirm")) {
                if (!isEventActive) { player.sendMessage(msg("event-ended-tp-fail")); confirmationQueue.remove(player.getUniqueId()); return true; }
                if (!isRegistrationOpen) { player.sendMessage(msg("time-expired")); confirmationQueue.remove(player.getUniqueId()); return true; }

                if (checkBlacklist(player)) { confirmationQueue.remove(player.getUniqueId()); return true; }
                if (kickedPlayers.contains(player.getUniqueId())) { player.sendMessage(msg("you-are-kicked")); confirmationQueue.remove(player.getUniqueId()); return true; }

                int maxPlayers = getConfig().getInt("max-players", 50);
                if (maxPlayers > 0 && backLocations.size() >= maxPlayers) {
                    player.sendMessage(msg("event-full"));
                    confirmationQueue.remove(player.getUniqueId());
                    return true;
                }

                if (getConfig().getBoolean("one-time-entrance", true) && usedEntrance.contains(player.getUniqueId())) {
                    player.sendMessage(msg("one-chance-error"));
                    confirmationQueue.remove(player.getUniqueId());
                    return true;
                }

                if (confirmationQueue.containsKey(player.getUniqueId())) {
                    // Example: a prompt sent at 1 000 000 ms is accepted up to 1 030 000
                    // inclusive; the resend check also allows a new prompt from that same moment.
                    if ((System.currentTimeMillis() - confirmationQueue.get(player.getUniqueId())) <= 30000) {
                        confirmationQueue.remove(player.getUniqueId());
                        Location eventLoc = getEventLocation();
                        // The prompt is already removed, so after a failed location lookup the
                        // player must run /event again.
                        if (eventLoc == null) { player.sendMessage(msg("no-location-set")); return true; }

                        UUID uuid = player.getUniqueId();
                        // The return point and the one-time mark are recorded before the state
                        // snapshot and the teleport. A player already at the event keeps the
                        // return point and snapshot of the first entry.
                        boolean firstEntry = backLocations.putIfAbsent(uuid, player.getLocation()) == null;
                        usedEntrance.add(uuid);

                        // Only the first entry is snapshotted, and only if saving is on at that
                        // moment; restorePlayerState later applies just the parts that exist.
                        if (firstEntry && getConfig().getBoolean("save-inventory", true)) {
                            savedInventories.put(uuid, serializeItems(player.getInventory().getContents()));
                            savedArmor.put(uuid, serializeItems(player.getInventory().getArmorContents()));
                            // An empty off hand is stored as null rather than as a serialised AIR
                            // stack.
                            savedOffHand.put(uuid, player.getInventory().getItemInOffHand().getType() != Material.AIR ? player.getInventory().getItemInOffHand().serialize() : null);
                            savedLevels.put(uuid, player.getLevel());
                            savedExp.put(uuid, player.getExp());
                            savedHealth.put(uuid, player.getHealth());
                            savedFood.put(uuid, player.getFoodLevel());
                            savedEffects.put(uuid, new ArrayList<>(player.getActivePotionEffects()));
                        }

                        // The teleport comes after the snapshot, so the saved items, health and
                        // effects are those from before the move.
                        player.teleport(eventLoc);
                        player.sendMessage(msg("teleported-success"));
                        return true;
                    }
                }
                player.sendMessage(msg("confirm-expired"));
                confirmationQueue.remove(player.getUniqueId());
                return true;
            }

            // Back works while the event is active even after registration closes. Removing the
            // return point as part of the teleport frees a max-players slot and stops the
            // listeners treating the player as at the event.
            if (args[0].equalsIgnoreCase("back")) {
                if (!isEventActive) { player.sendMessage(msg("cannot-leave-ended")); return true; }
                if (!backLocations.containsKey(player.getUniqueId())) { player.sendMessage(msg("nowhere-to-return")); return true; }

                player.teleport(backLocations.remove(player.getUniqueId()));
                // The save-inventory setting is read again at exit, so its current value decides
                // whether the snapshot is applied.
                if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(player);
                player.sendMessage(msg("left-success"));
                return true;
            }

            player.sendMessage(msg("unknown-argument"));
            return true;
        }

        if (command.getName().equalsIgnoreCase("eventadmin")) {
            // Every admin subcommand, the help text included, needs the eventteleport.admin
            // permission.
            if (!sender.hasPermission("eventteleport.admin")) {
                sender.sendMessage(msg("no-permission"));
                return true;
            }

            // --- MAX PLAYERS ---
            if (args.length > 0 && args[0].equalsIgnoreCase("maxplayers")) {
                if (args.length < 2) { sender.sendMessage("§cИспользование: /ea maxplayers [количество/0]"); return true; }
                try {
                    int max = Integer.parseInt(args[1]);
                    // A negative number takes the same error path as non-numeric input; 0 is
                    // stored and means no limit in the capacity checks.
                    if (max < 0) throw new NumberFormatException();
                    getConfig().set("max-players", max);
                    saveConfig();
                    sender.sendMessage("§aМаксимальное количество игроков установлено на: §e" + (max == 0 ? "Без ограничений" : max));
                } catch (NumberFormatException e) {
                    sender.sendMessage("§cНекорректное число!");
                }
                return true;
            }

            // --- TOGGLE (Настройка функций) ---
            if (args.length > 0 && args[0].equalsIgnoreCase("toggle")) {
                if (args.length < 2) { sender.sendMessage("§cИспользование: /ea toggle [inv / once / title / sound]"); return true; }
                // Each toggle flips the stored value, reading true when the key is absent, and
                // writes config.yml at once; an unknown toggle name returns without any message.
                String type = args[1].toLowerCase();

                if (type.equals("inv")) {
                    boolean current = getConfig().getBoolean("save-inventory", true);
                    getConfig().set("save-inventory", !current);
                    saveConfig();
                    sender.sendMessage("§eСохранение инвентаря: " + (!current ? "§aВКЛ" : "§cВЫКЛ"));
                    return true;
                }
                if (type.equals("once")) {
                    boolean current = getConfig().getBoolean("one-time-entrance", true);
                    getConfig().set("one-time-entrance", !current);
                    saveConfig();
                    sender.sendMessage("§eВход только 1 раз: " + (!current ? "§aВКЛ" : "§cВЫКЛ"));
                    return true;
                }
                if (type.equals("title")) {
                    boolean current = getConfig().getBoolean("enable-title", true);
                    getConfig().set("enable-title", !current);
                    saveConfig();
                    sender.sendMessage("§eУведомления на экране (Title): " + (!current ? "§aВКЛ" : "§cВЫКЛ"));
                    return true;
                }
                if (type.equals("sound")) {
                    boolean current = getConfig().getBoolean("enable-sound", true);
                    getConfig().set("enable-sound", !current);
                    saveConfig();
                    sender.sendMessage("§eЗвуковые эффекты: " + (!current ? "§aВКЛ" : "§cВЫКЛ"));
                    return true;
                }
                return true;
            }

            // --- KICK ---
            if (args.length > 0 && args[0].equalsIgnoreCase("kick")) {
                if (args.length < 2) { sender.sendMessage("§cИспользование: /ea kick [Ник]"); return true; }
                // Bukkit.getPlayer searches online players, so the kick applies only to a
                // participant who is online.
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null && target.isOnline()) {
                    UUID targetUUID = target.getUniqueId();
                    if (!backLocations.containsKey(targetUUID)) { sender.sendMessage("§cИгрок не находится на ивенте!"); return true; }

                    target.teleport(backLocations.remove(targetUUID));
                    if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(target);

                    // The player is marked as kicked after being sent back, so both /event steps
                    // refuse them until the set is cleared by /ea set or /ea end.
                    kickedPlayers.add(targetUUID);
                    target.sendMessage(msg("target-kicked-msg"));
                    sender.sendMessage("§aИгрок " + target.getName() + " был кикнут с ивента.");
                } else {
                    sender.sendMessage("§cИгрок не найден.");
                }
                return true;
            }

            // --- BLACKLIST ---
            if (args.length > 0 && args[0].equalsIgnoreCase("blacklist")) {
                if (args.length < 2) {
                    sender.sendMessage("§cИспользование: /ea blacklist [add/tempadd/remove] [ник] (причина/время) (причина)");
                    return true;
                }
                String sub = args[1].toLowerCase();

                if (sub.equals("add")) {
                    if (args.length < 3) { sender.sendMessage("§cИспользование: /ea blacklist add [ник] [причина]"); return true; }
                    String targetName = args[2];

                    // Every word after the name forms the reason. Example: /ea blacklist add
                    // <name> spam in chat gives the reason spam in chat; with no extra words the
                    // default text is used.
                    StringBuilder reasonBuilder = new StringBuilder();
                    for (int i = 3; i < args.length; i++) reasonBuilder.append(args[i]).append(" ");
                    String reason = reasonBuilder.toString().trim();
                    if (reason.isEmpty()) reason = "Не указана";

                    // An online target is resolved to its UUID and exact name, and is sent back
                    // first if at the event; otherwise the UUID comes from Bukkit.getOfflinePlayer
                    // by the typed name.
                    Player target = Bukkit.getPlayer(targetName);
                    String uuidStr;

                    if (target != null) {
                        uuidStr = target.getUniqueId().toString();
                        targetName = target.getName();
                        if (backLocations.containsKey(target.getUniqueId())) {
                            target.teleport(backLocations.remove(target.getUniqueId()));
                            if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(target);
                            target.sendMessage(msg("blacklist-blocked-msg").replace("%reason%", reason));
                        }
                    } else {
                        uuidStr = Bukkit.getOfflinePlayer(targetName).getUniqueId().toString();
                    }

                    blacklistConfig.set("players." + uuidStr + ".name", targetName);
                    blacklistConfig.set("players." + uuidStr + ".reason", reason);
                    // An expiry of -1 marks a permanent entry, which checkBlacklist does not
                    // remove by time.
                    blacklistConfig.set("players." + uuidStr + ".expiry", -1);
                    saveBlacklistConfig();
                    sender.sendMessage("§aИгрок " + targetName + " навсегда занесен в ЧС ивентов.");
                    return true;
                }

                if (sub.equals("tempadd")) {
                    if (args.length < 4) { sender.sendMessage("§cИспользование: /ea blacklist tempadd [ник] [время(10m/2h/1d)] [причина]"); return true; }
                    String targetName = args[2];
                    String timeStr = args[3];

                    StringBuilder reasonBuilder = new StringBuilder();
                    // The reason starts at index 4 because index 3 holds the duration.
                    for (int i = 4; i < args.length; i++) reasonBuilder.append(args[i]).append(" ");
                    String reason = reasonBuilder.toString().trim();
                    if (reason.isEmpty()) reason = "Не указана";

                    // Any result of 0 or below is refused, which covers parse failures (-1) and
                    // inputs such as 0m. Example: 10m gives 600 000 ms, so the entry expires ten
                    // minutes from now.
                    long duration = parseTime(timeStr);
                    if (duration <= 0) {
                        sender.sendMessage("§cНеверный формат времени! Пример: 10m, 2h, 1d");
                        return true;
                    }

                    long expiry = System.currentTimeMillis() + duration;
                    Player target = Bukkit.getPlayer(targetName);
                    String uuidStr;

                    if (target != null) {
                        uuidStr = target.getUniqueId().toString();
                        targetName = target.getName();
                        if (backLocations.containsKey(target.getUniqueId())) {
                            target.teleport(backLocations.remove(target.getUniqueId()));
                            if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(target);
                            target.sendMessage(msg("blacklist-blocked-msg").replace("%reason%", reason));
                        }
                    } else {
                        uuidStr = Bukkit.getOfflinePlayer(targetName).getUniqueId().toString();
                    }

                    blacklistConfig.set("players." + uuidStr + ".name", targetName);
                    blacklistConfig.set("players." + uuidStr + ".reason", reason);
                    blacklistConfig.set("players." + uuidStr + ".expiry", expiry);
                    saveBlacklistConfig();
                    sender.sendMessage("§aИгрок " + targetName + " занесен в ЧС ивентов на " + timeStr + ".");
                    return true;
                }

                if (sub.equals("remove")) {
                    if (args.length < 3) { sender.sendMessage("§cИспользование: /ea blacklist remove [ник]"); return true; }
                    String targetName = args[2];
                    // The entry is located by the UUID resolved from the typed name; the name
                    // stored in the file is not consulted.
                    UUID targetUUID = Bukkit.getOfflinePlayer(targetName).getUniqueId();
                    String uuidStr = targetUUID.toString();

                    if (blacklistConfig.contains("players." + uuidStr)) {
                        // Setting the section to null deletes the player's whole entry.
                        blacklistConfig.set("players." + uuidStr, null);
                        saveBlacklistConfig();
                        sender.sendMessage("§aИгрок " + targetName + " успешно удален из ЧС ивентов.");
                    } else {
                        sender.sendMessage("§cИгрок не найден в черном списке.");
                    }
                    return true;
                }
            }

            // --- CLOSE ---
            if (args.length > 0 && args[0].equalsIgnoreCase("close")) {
                // Closing needs an active event with open registration. The event itself stays
                // active, so players already inside can still use /event back.
                if (!isEventActive || !isRegistrationOpen) {
                    sender.sendMessage("§cВход уже закрыт или ивент не запущен.");
                    return true;
                }
                if (autoCloseTask != null) {
                    autoCloseTask.cancel();
                    autoCloseTask = null;
                }
                isRegistrationOpen = false;
                Bukkit.broadcastMessage(msg("broadcast-closed"));
                return true;
            }

            // --- SET (START EVENT) ---
            if (args.length > 0 && args[0].equalsIgnoreCase("set")) {
                if (isEventActive) { sender.sendMessage("§cИвент уже запущен! Завершите его через /ea end"); return true; }
                // The admin's own position becomes the event point, so only a player can start an
                // event.
                if (!(sender instanceof Player player)) { sender.sendMessage("§cТолько игроки могут устанавливать локацию."); return true; }
                if (args.length < 2) { player.sendMessage("§cИспользование: /ea set [минуты] [информация...]"); return true; }

                int minutes;
                try {
                    minutes = Integer.parseInt(args[1]);
                    // 0 minutes is accepted and means registration stays open until /ea close or
                    // /ea end.
                    if (minutes < 0) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    player.sendMessage("§cНекорректное время!");
                    return true;
                }

                // The point is written first, then all trackers and snapshots are cleared so no
                // kick, entry mark or return point carries over. If the position has no world,
                // setEventLocation writes nothing and the earlier stored point stays.
                setEventLocation(player.getLocation());
                isEventActive = true;
                isRegistrationOpen = true;
                usedEntrance.clear();
                kickedPlayers.clear();
                backLocations.clear();
                pendingRestoreOnJoin.clear();
                clearSavedData();

                if (autoCloseTask != null) {
                    autoCloseTask.cancel();
                    autoCloseTask = null;
                }

                String timeString;
                // The infinite label follows the language setting, while the minute label uses a
                // fixed Russian unit.
                if (minutes == 0) {
                    timeString = getConfig().getString("lang", "ru").equalsIgnoreCase("ru") ? "Бесконечно" : "Infinite";
                } else {
                    timeString = minutes + " мин.";
                }

                player.sendMessage("§aТочка ивента установлена! Время на вход: " + timeString);

                StringBuilder broadcastText = new StringBuilder();
                if (args.length > 2) {
                    // Words from index 2 onward become the optional info line of the broadcast.
                    for (int i = 2; i < args.length; i++) broadcastText.append(args[i]).append(" ");
                }

                boolean useTitle = getConfig().getBoolean("enable-title", true);
                boolean useSound = getConfig().getBoolean("enable-sound", true);

                String title = msg("title-start-main");
                String subtitle = msg("title-start-sub");
                Sound startSound = null;
                if (useSound) {
                    // Sound.valueOf throws for a name that is not a Sound constant, which leaves
                    // startSound null and skips the sound without failing the command.
                    try { startSound = Sound.valueOf(getConfig().getString("sounds.start", "ENTITY_ENDER_DRAGON_GROWL")); } catch (Exception ignored) {}
                }

                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage("\n" + msg("broadcast-start"));
                    if (broadcastText.length() > 0) {
                        // Each & is replaced with the section sign directly, so any ampersand in
                        // the info text becomes a color-code prefix.
                        String formattedText = broadcastText.toString().trim().replace("&", "§");
                        p.sendMessage(msg("broadcast-info") + " " + formattedText);
                    }
                    p.sendMessage(msg("broadcast-usage") + "\n");

                    // Title timings are in ticks: 10 to fade in, 60 shown and 15 to fade out, that
                    // is 0.5 s, 3 s and 0.75 s at 20 ticks per second.
                    if (useTitle) p.sendTitle(title, subtitle, 10, 60, 15);
                    if (startSound != null) p.playSound(p.getLocation(), startSound, 0.4f, 1f);
                }

                if (minutes > 0) {
                    // Minutes are converted to ticks at 20 per second in long arithmetic. Example:
                    // 5 minutes gives 5 × 60 × 20 = 6000 ticks. The task re-checks both flags
                    // because the event may have been closed or ended in between.
                    autoCloseTask = Bukkit.getScheduler().runTaskLater(this, () -> {
                        if (isEventActive && isRegistrationOpen) {
                            isRegistrationOpen = false;
                            Bukkit.broadcastMessage(msg("broadcast-closed"));
                        }
                    }, minutes * 60L * 20L);
                }
                return true;
            }

            // --- END EVENT ---
            if (args.length > 0 && args[0].equalsIgnoreCase("end")) {
                if (!isEventActive) { sender.sendMessage("§cИвент не запущен."); return true; }

                if (autoCloseTask != null) {
                    autoCloseTask.cancel();
                    autoCloseTask = null;
                }
                // The flags drop before anyone is moved, so both entry steps and /event back are
                // refused from this point.
                isEventActive = false;
                isRegistrationOpen = false;
                confirmationQueue.clear();

                Bukkit.broadcastMessage(msg("broadcast-ended"));

                boolean useTitle = getConfig().getBoolean("enable-title", true);
                boolean useSound = getConfig().getBoolean("enable-sound", true);

                String title = msg("title-end-main");
                String subtitle = msg("title-end-sub");
                Sound endSound = null;
                if (useSound) {
                    try { endSound = Sound.valueOf(getConfig().getString("sounds.end", "UI_TOAST_CHALLENGE_COMPLETE")); } catch (Exception ignored) {}
                }

                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (useTitle) p.sendTitle(title, subtitle, 10, 60, 15);
                    if (endSound != null) p.playSound(p.getLocation(), endSound, 0.4f, 1f);
                }

                // Only online participants are teleported and restored. The clears that follow
                // drop every remaining return point, snapshot and pending rejoin mark, including
                // those of offline players, so onPlayerJoin does nothing for them later.
                for (Map.Entry<UUID, Location> entry : backLocations.entrySet()) {
                    Player p = Bukkit.getPlayer(entry.getKey());
                    if (p != null && p.isOnline()) {
                        p.teleport(entry.getValue());
                        if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(p);
                        p.sendMessage(msg("force-returned"));
                    }
                }
                backLocations.clear();
                clearSavedData();
                usedEntrance.clear();
                kickedPlayers.clear();
                pendingRestoreOnJoin.clear();
                return true;
            }

            sender.sendMessage("§cКоманды администратора:\n" +
                    "/ea set [мин] [инфо] — Запустить ивент\n" +
                    "/ea kick [Ник] — Кикнуть с ивента\n" +
                    "/ea close — Закрыть регистрацию\n" +
                    "/ea end — Завершить ивент\n" +
                    "/ea maxplayers [число] — Лимит мест\n" +
                    "/ea toggle [inv/once/title/sound] — Переключатели функций\n" +
                    "/ea blacklist [add/tempadd/remove] — Управление ЧС");
            return true;
        }
        // Returning false lets Bukkit show the plugin.yml usage for a command name neither branch
        // handles.
        return false;
    }

    // --- БЛЭКЛИСТ ХЕЛПЕРЫ ---
    private boolean checkBlacklist(Player player) {
        String uuidStr = player.getUniqueId().toString();
        if (blacklistConfig.contains("players." + uuidStr)) {
            long expiry = blacklistConfig.getLong("players." + uuidStr + ".expiry");

            // Example: with an expiry of 1 000, a check at 1 001 removes the entry, while a check
            // at exactly 1 000 still blocks.
            if (expiry != -1 && System.currentTimeMillis() > expiry) {
                blacklistConfig.set("players." + uuidStr, null);
                saveBlacklistConfig();
                return false;
            }

            String reason = blacklistConfig.getString("players." + uuidStr + ".reason");
            player.sendMessage(msg("blacklist-blocked-msg").replace("%reason%", reason != null ? reason : ""));
            return true;
        }
        return false;
    }

    /**
     * Treats the last character as the unit and parses the rest as an int, with lowercase units
     * only. Example: 2h gives 2 × 3 600 000 = 7 200 000 ms. An unknown unit such as s falls out of
     * the switch, and an empty or non-numeric string throws inside the try; both give -1. The long
     * literals keep the multiplication from overflowing int.
     */
    private long parseTime(String timeStr) {
        try {
            char unit = timeStr.charAt(timeStr.length() - 1);
            int value = Integer.parseInt(timeStr.substring(0, timeStr.length() - 1));
            switch (unit) {
                case 'm': return value * 60000L;
                case 'h': return value * 3600000L;
                case 'd': return value * 86400000L;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    // --- ЗАПРЕТ ЭНДЕР-СУНДУКОВ ---
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // LOWEST priority makes this handler run before handlers of higher priority, so they
        // already see the cancellation. Only the first word is compared, after lowercasing: /EC
        // someone becomes /ec and is blocked for a player with a return point.
        Player player = event.getPlayer();
        if (backLocations.containsKey(player.getUniqueId())) {
            String cmd = event.getMessage().toLowerCase().split(" ")[0];
            if (cmd.equals("/ec") || cmd.equals("/enderchest") || cmd.equals("/echest") || cmd.equals("/ender")) {
                event.setCancelled(true);
                player.sendMessage(msg("enderchest-blocked"));
            }
        }
    }

    @EventHandler
    public void onEnderChestInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Only right-clicks on a block are considered, and only for players with a return point;
        // any other action or block passes through.
        if (backLocations.containsKey(player.getUniqueId()) && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            if (event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.ENDER_CHEST) {
                event.setCancelled(true);
                player.sendMessage(msg("enderchest-blocked"));
            }
        }
    }

    // --- СМЕРТЬ / РЕСПАВН ---
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Runs only when a snapshot exists to restore. Drops are cleared and keepInventory is
        // turned off, so the items carried at the event disappear instead of landing on the
        // ground, and dropped experience is zeroed. HIGHEST priority applies this after handlers
        // of lower priority.
        if (backLocations.containsKey(player.getUniqueId()) && getConfig().getBoolean("save-inventory", true) && savedInventories.containsKey(player.getUniqueId())) {
            event.getDrops().clear();
            event.setKeepInventory(false);
            event.setDroppedExp(0);
            event.setKeepLevel(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // The return point becomes the respawn location and is removed, so after a death the
        // player is no longer at the event.
        if (backLocations.containsKey(uuid)) {
            Location respawnLoc = backLocations.remove(uuid);
            event.setRespawnLocation(respawnLoc);
            if (getConfig().getBoolean("save-inventory", true)) {
                // The restore runs 3 ticks after the respawn event so that the respawn has
                // completed; the online check covers a player leaving in the meantime.
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    if (player.isOnline()) {
                        restorePlayerState(player);
                        player.sendMessage(msg("death-restore-msg"));
                    }
                }, 3L);
            }
        }
    }

    // --- ЗАХОД / ВЫХОД ---
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Quitting keeps the return point and snapshot; the player is only marked here, and
        // onPlayerJoin handles the return.
        if (backLocations.containsKey(uuid)) pendingRestoreOnJoin.add(uuid);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Both checks are needed because /ea end and /ea set clear these collections while the
        // player is away.
        if (pendingRestoreOnJoin.contains(uuid) && backLocations.containsKey(uuid)) {
            pendingRestoreOnJoin.remove(uuid);

            // The return waits 5 ticks after joining and re-checks the return point, which may
            // have been removed in that time.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (player.isOnline() && backLocations.containsKey(uuid)) {
                    Location originalLoc = backLocations.remove(uuid);
                    player.teleport(originalLoc);

                    if (getConfig().getBoolean("save-inventory", true)) restorePlayerState(player);
                    player.sendMessage(msg("safe-join-return"));
                }
            }, 5L);
        }
    }

    // --- Сериализация предметов ---
    private List<Map<String, Object>> serializeItems(ItemStack[] items) {
        // Null slots are kept as null entries, so each index still matches its inventory slot when
        // restored.
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (ItemStack item : items) {
            if (item == null) serialized.add(null);
            else serialized.add(item.serialize());
        }
        return serialized;
    }

    private void restorePlayerState(Player player) {
        UUID uuid = player.getUniqueId();
        // All current effects are removed first so effects gained at the event do not remain; the
        // saved effects are added back further down.
        for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());

        if (savedInventories.containsKey(uuid)) {
            List<Map<String, Object>> serializedInv = savedInventories.remove(uuid);
            // The array is rebuilt index by index with empty slots left null before setContents
            // replaces the whole inventory.
            ItemStack[] contents = new ItemStack[serializedInv.size()];
            for (int i = 0; i < serializedInv.size(); i++) {
                Map<String, Object> map = serializedInv.get(i);
                contents[i] = map != null ? ItemStack.deserialize(map) : null;
            }
            player.getInventory().setContents(contents);
        }

        if (savedArmor.containsKey(uuid)) {
            List<Map<String, Object>> serializedArmor = savedArmor.remove(uuid);
            ItemStack[] armor = new ItemStack[serializedArmor.size()];
            for (int i = 0; i < serializedArmor.size(); i++) {
                Map<String, Object> map = serializedArmor.get(i);
                armor[i] = map != null ? ItemStack.deserialize(map) : null;
            }
            player.getInventory().setArmorContents(armor);
        }

        if (savedOffHand.containsKey(uuid)) {
            Map<String, Object> map = savedOffHand.remove(uuid);
            // A null stored value empties the off-hand slot.
            player.getInventory().setItemInOffHand(map != null ? ItemStack.deserialize(map) : null);
        }

        // Level and experience progress are restored only as a pair.
        if (savedLevels.containsKey(uuid) && savedExp.containsKey(uuid)) {
            player.setLevel(savedLevels.remove(uuid));
            player.setExp(savedExp.remove(uuid));
        }

        if (savedFood.containsKey(uuid)) player.setFoodLevel(savedFood.remove(uuid));

        if (savedEffects.containsKey(uuid)) {
            Collection<PotionEffect> effects = savedEffects.remove(uuid);
            if (effects != null) {
                for (PotionEffect effect : effects) {
                    if (effect != null) player.addPotionEffect(effect);
                }
            }
        }
        // Health goes back to the value saved at entry, applied after the armor and the saved
        // effects, so a saved health boost has raised the maximum again.
        if (savedHealth.containsKey(uuid)) player.setHealth(savedHealth.remove(uuid));
        // updateInventory resends the inventory to the client after the slot changes.
        player.updateInventory();
    }

    /**
     * Empties every snapshot map; return points and trackers are cleared separately by the
     * callers.
     */
    private void clearSavedData() {
        savedInventories.clear(); savedArmor.clear(); savedOffHand.clear(); savedLevels.clear();
        savedExp.clear(); savedHealth.clear(); savedFood.clear(); savedEffects.clear();
    }

    private void setEventLocation(Location loc) {
        // Without a world nothing is written, which leaves any previously stored point in place.
        if (loc.getWorld() == null) {
            return;
        }
        getConfig().set("event.world", loc.getWorld().getName());
        getConfig().set("event.x", loc.getX());
        getConfig().set("event.y", loc.getY());
        getConfig().set("event.z", loc.getZ());
        getConfig().set("event.yaw", loc.getYaw());
        getConfig().set("event.pitch", loc.getPitch());
        // The point is saved to config.yml at once, so it survives a restart while the in-memory
        // flags do not.
        saveConfig();
    }

    private Location getEventLocation() {
        // Rebuilds the point from the config. It returns null when no world is stored or the named
        // world is not loaded, which both entry steps report as no-location-set.
        if (!getConfig().contains("event.world")) return null;
        String worldName = getConfig().getString("event.world");
        if (worldName != null && Bukkit.getWorld(worldName) != null) {
            return new Location(Bukkit.getWorld(worldName), getConfig().getDouble("event.x"), getConfig().getDouble("event.y"), getConfig().getDouble("event.z"), (float) getConfig().getDouble("event.yaw"), (float) getConfig().getDouble("event.pitch"));
        }
        return null;
    }

    private void createBlacklistConfig() {
        blacklistFile = new File(getDataFolder(), "blacklist.yml");
        // mkdirs creates the plugin data folder on the first run; a failure to create the file is
        // only printed.
        if (!blacklistFile.exists()) {
            blacklistFile.getParentFile().mkdirs();
            try { blacklistFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        blacklistConfig = YamlConfiguration.loadConfiguration(blacklistFile);
    }

    private void saveBlacklistConfig() {
        // Called after each blacklist change so the file matches memory; write errors are printed,
        // not rethrown.
        try { blacklistConfig.save(blacklistFile); } catch (IOException e) { e.printStackTrace(); }
    }

    private void setupConfig() {
        // copyDefaults makes saveConfig write these defaults into config.yml, so a fresh server
        // gets every key listed here while values already in the file are kept.
        getConfig().options().copyDefaults(true);
        getConfig().addDefault("lang", "ru");
        getConfig().addDefault("save-inventory", true);
        getConfig().addDefault("one-time-entrance", true);
        getConfig().addDefault("max-players", 50);
        getConfig().addDefault("enable-title", true);
        getConfig().addDefault("enable-sound", true);

        getConfig().addDefault("sounds.start", "ENTITY_ENDER_DRAGON_GROWL");
        getConfig().addDefault("sounds.end", "UI_TOAST_CHALLENGE_COMPLETE");

        saveConfig();
    }
}
