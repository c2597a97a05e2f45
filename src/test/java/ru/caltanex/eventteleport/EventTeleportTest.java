/*
 * Tests of the event-teleport plugin drive it with scripted actions on a StandInServer and check
 * two things: the chat lines, titles and sounds it prints, and the YAML files it writes. Expected
 * chat text is mostly rebuilt from the plugin's loaded config through msg and got, while some
 * admin replies are matched as literal Russian strings. Each test gets a fresh server in start,
 * and restartWith stops it, edits a file on disk and starts again. act clears the one shared
 * output buffer first, so its result holds only that call's lines.
 */
package ru.caltanex.eventteleport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.StandInServer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test loads the real plugin through the stand-in server, as the start command does, and acts as the players. */
class EventTeleportTest {
    /**
     * Each test gets its own empty folder, so plugin files never carry over between tests.
     */
    @TempDir File root;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;
    private JavaPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        // Autoflush puts each line in the buffer at once. restartWith calls start again over the
        // same root, so the new plugin reads the old one's files.
        server = new StandInServer(root, new PrintStream(out, true, UTF_8));
        // Loads the built classes and plugin.yml, so the main code must be compiled before the
        // tests run.
        plugin = server.load(new File("target/classes"));
    }

    /** Runs the actions; returns what they printed. */
    private String act(String... actions) {
        out.reset();
        for (String action : actions) server.act(action);
        return out.toString(UTF_8);
    }

    /** The Russian message of key, as the plugin sends it. */
    private String msg(String key) {
        // Always reads the ru set from the config in memory, even after restartWith switches lang,
        // and turns & codes into §.
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.ru." + key));
    }

    /** The line in which who receives the message of key. */
    private String got(String who, String key) { return "[" + who + "] " + msg(key); }

    private File file(String name) { return new File(root, "plugins/EventTeleport/" + name); }

    private void restartWith(String name, String from, String to) throws Exception {
        // String.replace does nothing when from is absent, so from must match the file exactly, or
        // the restart tests the unchanged file.
        server.stop();
        Files.writeString(file(name).toPath(), Files.readString(file(name).toPath(), UTF_8).replace(from, to), UTF_8);
        start();
    }

    /** Admin, an op, starts an event at 100 70 -20 that stays open; Steve is online. */
    private void startEvent() {
        // Admin moves before /ea set because set records where the sender stands, as the config
        // check in the set test shows.
        act("join Admin op", "join Steve", "move Admin world 100 70 -20", "cmd Admin /ea set 0");
    }

    private String enter(String name) { return act("cmd " + name + " /event", "cmd " + name + " /event confirm"); }

    /** Steve, with items, armor, off-hand, level, exp, boosted health, food and effects, enters the event and gets
     * other things there; returns how he was before. */
    private String steveEntersAndChanges() {
        startEvent();
        String before = act("give Steve DIAMOND 5", "give Steve IRON_HELMET 1 head", "give Steve SHIELD 1 offhand",
                "set Steve level 12", "set Steve exp 0.5", "effect Steve HEALTH_BOOST 60 1", "set Steve health 28", "set Steve food 10", "effect Steve SPEED 60", "show Steve");
        enter("Steve");
        // Every kind of saved state changes at the event, so a restore that misses any one of them
        // differs from before.
        act("give Steve DIRT 3", "give Steve IRON_BOOTS 1 feet", "give Steve BREAD 1 offhand", "set Steve level 30", "set Steve health 4", "effect Steve POISON 10");
        return before;
    }

    @Test
    void loadWritesConfigAndBlacklistAndStopSendsParticipantsBack() throws Exception {
        String config = Files.readString(file("config.yml").toPath(), UTF_8);
        // The two spaces in "  ru:" and "  en:" check that the message sets are nested.
        for (String key : List.of("lang: ru", "save-inventory: true", "one-time-entrance: true", "max-players: 50", "enable-title: true",
                "enable-sound: true", "start: ENTITY_ENDER_DRAGON_GROWL", "end: UI_TOAST_CHALLENGE_COMPLETE", "  ru:", "  en:", "safe-join-return:")) {
            assertTrue(config.contains(key), key);
        }
        assertTrue(file("blacklist.yml").isFile());
        String before = steveEntersAndChanges();
        // Stopping disables the plugin, which must send Steve back and restore him.
        server.stop();
        assertEquals(before, act("show Steve"));
    }

    @Test
    void langPicksTheMessageSetAndAMissingKeyIsShown() throws Exception {
        restartWith("config.yml", "lang: ru", "lang: en");
        assertTrue(act("join Steve", "cmd Steve /event").contains("[Steve] §cThere is no event running."));
        // The file now holds lang: en. A language with no message set gives a reply that names the
        // missing key.
        restartWith("config.yml", "lang: en", "lang: de");
        assertTrue(act("join Alex", "cmd Alex /event").contains("[Alex] §cMissing translation: no-event"));
    }

    @Test
    void eventSendsTheQuestionAndAButtonThatRunsConfirm() {
        startEvent();
        String printed = act("cmd Steve /event");
        assertTrue(printed.contains(got("Steve", "confirm-question")));
        // orElseThrow fails the test if no printed line carries clickEvent JSON.
        String button = printed.lines().filter(l -> l.contains("clickEvent")).findFirst().orElseThrow();
        assertTrue(button.contains("\"action\":\"run_command\",\"value\":\"/event confirm\""), button);
        assertTrue(button.contains(msg("button-text")) && button.contains(msg("button-hover")), button);
    }

    @Test
    void confirmTeleportsToTheEventPoint() {
        startEvent();
        // Confirm without a pending question is refused.
        assertTrue(act("cmd Steve /event confirm").contains(got("Steve", "confirm-expired")));
        assertTrue(enter("Steve").contains(got("Steve", "teleported-success")));
        // Yaw and pitch are 0.0 because Admin moved without giving them.
        assertEquals("world 100.0 70.0 -20.0 0.0 0.0", Bukkit.getPlayer("Steve").getLocation().toString());
        // With one-time entry off, Steve enters again while at the event. back still gives spawn
        // and an empty inventory, so the second entry did not overwrite what the first one saved.
        act("cmd Admin /ea toggle once", "give Steve DIRT 1");
        enter("Steve");
        String shown = act("cmd Steve /event back", "show Steve");
        assertTrue(shown.contains("Steve at world 0.0 64.0 0.0 0.0 0.0;") && shown.contains("inventory []"), shown);
    }

    @Test
    void backReturnsAndRestoresEverything() {
        String before = steveEntersAndChanges();
        assertTrue(act("cmd Steve /event back").contains(got("Steve", "left-success")));
        assertEquals(before, act("show Steve"));
        // The restore used up the saved state.
        assertTrue(act("cmd Steve /event back").contains(got("Steve", "nowhere-to-return")));
        assertTrue(act("cmd Steve /event leave").contains(got("Steve", "unknown-argument")));
        act("cmd Admin /ea end");
        // Steve has nothing saved yet gets the ended message, so the ended check comes first.
        assertTrue(act("cmd Steve /event back").contains(got("Steve", "cannot-leave-ended")));
    }

    @Test
    void setStartsTheEventForEveryoneAndClosesRegistrationAfterTheMinutes() throws Exception {
        act("join Admin op", "join Steve", "move Admin world_nether 10 20 30 90 45");
        // One minute of registration. The remaining words, with & codes turned into §, follow
        // broadcast-info after a space.
        String printed = act("cmd Admin /ea set 1 &bPvP арена");
        for (String who : List.of("Admin", "Steve")) {
            for (String line : List.of(got(who, "broadcast-start"), got(who, "broadcast-info") + " §bPvP арена", got(who, "broadcast-usage"),
                    "[" + who + "] title: §6Ивент! | §eВведите /event", "[" + who + "] sound: ENTITY_ENDER_DRAGON_GROWL")) {
                assertTrue(printed.contains(line), line);
            }
        }
        assertTrue(Files.readString(file("config.yml").toPath(), UTF_8).contains("event:\n  world: world_nether\n  x: 10.0\n  y: 20.0\n  z: 30.0\n  yaw: 90.0\n  pitch: 45.0"));
        // One minute is 60 × 20 = 1200 ticks, so 1199 ticks close nothing and the next tick does.
        assertFalse(act("tick 1199").contains("broadcast"));
        assertTrue(act("tick 1").contains(got("Steve", "broadcast-closed")));
        assertTrue(act("cmd Steve /event").contains(got("Steve", "time-expired")));
    }

    @Test
    void setIsRefusedWhileAnEventRunsFromTheConsoleAndWithABadNumber() {
        act("join Admin op");
        // Set takes the sender's location, so the console is refused.
        assertTrue(act("cmd console /ea set 1").contains("[console] §cТолько игроки могут устанавливать локацию."));
        assertTrue(act("cmd Admin /ea set -1").contains("[Admin] §cНекорректное время!"));
        assertTrue(act("cmd Admin /ea set").contains("[Admin] §cИспользование: /ea set"));
        act("cmd Admin /ea set 0");
        assertTrue(act("cmd Admin /ea set 5").contains("[Admin] §cИвент уже запущен!"));
    }

    @Test
    void closeEndsRegistrationNowAndCancelsTheTimer() {
        act("join Admin op", "cmd Admin /ea set 1");
        assertTrue(act("cmd Admin /ea close").contains(got("console", "broadcast-closed")));
        assertTrue(act("cmd Admin /ea close").contains("[Admin] §cВход уже закрыт или ивент не запущен."));
        // A full minute after close, end and a new set 0 brings no close broadcast, so close
        // cancelled the set 1 timer.
        assertFalse(act("cmd Admin /ea end", "cmd Admin /ea set 0", "tick 1200").contains(got("console", "broadcast-closed")));
    }

    @Test
    void endReturnsAndRestoresParticipantsAndClearsTrackers() {
        String before = steveEntersAndChanges();
        // Alex is kicked before the end. Both being let in afterwards shows that the end clears
        // the kick and one-time trackers.
        act("join Alex", "cmd Alex /event", "cmd Alex /event confirm", "cmd Admin /ea kick Alex");
        String printed = act("cmd Admin /ea end");
        for (String line : List.of(got("Steve", "broadcast-ended"), "[Steve] title: §6Ивент завершён | §eСпасибо за участие!",
                "[Steve] sound: UI_TOAST_CHALLENGE_COMPLETE", got("Steve", "force-returned"))) {
            assertTrue(printed.contains(line), line);
        }
        assertEquals(before, act("show Steve"));
        assertTrue(act("cmd Admin /ea end").contains("[Admin] §cИвент не запущен."));
        act("cmd Admin /ea set 0");
        assertTrue(enter("Steve").contains(got("Steve", "teleported-success")));
        assertTrue(enter("Alex").contains(got("Alex", "teleported-success")));
    }

    @Test
    void maxPlayersCapsTheEventAndZeroIsNoLimit() throws Exception {
        startEvent();
        act("join Alex", "cmd Admin /ea maxplayers 1");
        // With a cap of 1, Steve fills the event.
        enter("Steve");
        assertTrue(act("cmd Alex /event").contains(got("Alex", "event-full")));
        // 0 shows as no limit, is written to config.yml and lets Alex in.
        assertTrue(act("cmd Admin /ea maxplayers 0").contains("§eБез ограничений"));
        assertTrue(Files.readString(file("config.yml").toPath(), UTF_8).contains("max-players: 0"));
        assertTrue(enter("Alex").contains(got("Alex", "teleported-success")));
        assertTrue(act("cmd Admin /ea maxplayers -1").contains("[Admin] §cНекорректное число!"));
        assertTrue(act("cmd Admin /ea maxplayers many").contains("[Admin] §cНекорректное число!"));
    }

    @Test
    void toggleFlipsEachSettingInConfig() throws Exception {
        act("join Admin op");
        // Map.of has no fixed order, which does no harm since each setting flips once on its own.
        // All settings start on, so each first toggle reports off.
        Map<String, String> settings = Map.of("inv", "save-inventory", "once", "one-time-entrance", "title", "enable-title", "sound", "enable-sound");
        settings.forEach((name, key) -> assertTrue(act("cmd Admin /ea toggle " + name).contains("§cВЫКЛ"), name));
        String config = Files.readString(file("config.yml").toPath(), UTF_8);
        settings.values().forEach(key -> assertTrue(config.contains(key + ": false"), key));
        assertTrue(act("cmd Admin /ea toggle inv").contains("§aВКЛ"));
        // With title and sound off, set 0 prints neither. The second check reads the buffer, which
        // still holds that output.
        assertFalse(act("cmd Admin /ea set 0").contains("title:") || out.toString(UTF_8).contains("sound:"));
    }

    @Test
    void kickReturnsRestoresAndLocksOutTheParticipant() {
        String before = steveEntersAndChanges();
        String printed = act("cmd Admin /ea kick Steve");
        assertTrue(printed.contains(got("Steve", "target-kicked-msg")) && printed.contains("[Admin] §aИгрок Steve был кикнут с ивента."));
        assertEquals(before, act("show Steve"));
        assertTrue(act("cmd Steve /event").contains(got("Steve", "you-are-kicked")));
        assertTrue(act("cmd Admin /ea kick Steve").contains("[Admin] §cИгрок не находится на ивенте!"));
        // Nobody never joined, so no player is found.
        assertTrue(act("cmd Admin /ea kick Nobody").contains("[Admin] §cИгрок не найден."));
    }

    @Test
    void blacklistAddsReturnsParticipantsAndRemoves() {
        String before = steveEntersAndChanges();
        // A reason of several words is kept whole, and the blacklisted participant is sent back
        // and restored at once.
        assertTrue(act("cmd Admin /ea blacklist add Steve гриф на спавне").contains(got("Steve", "blacklist-blocked-msg").replace("%reason%", "гриф на спавне")));
        assertEquals(before, act("show Steve"));
        assertTrue(act("cmd Steve /event").contains(got("Steve", "blacklist-blocked-msg").replace("%reason%", "гриф на спавне")));
        // Taken before tempadd, so the 10 minute expiry lies within 5 s of now + 600000 ms.
        long now = System.currentTimeMillis();
        act("cmd Admin /ea blacklist tempadd Notch 10m");
        FileConfiguration blacklist = YamlConfiguration.loadConfiguration(file("blacklist.yml"));
        // Notch never joined, but getOfflinePlayer still gives the UUID that keys his entry.
        String steve = "players." + Bukkit.getPlayer("Steve").getUniqueId(), notch = "players." + Bukkit.getOfflinePlayer("Notch").getUniqueId();
        // A permanent entry stores expiry -1.
        assertEquals(List.of("Steve", "гриф на спавне", -1L), List.of(blacklist.getString(steve + ".name"), blacklist.getString(steve + ".reason"), blacklist.getLong(steve + ".expiry")));
        assertEquals("Не указана", blacklist.getString(notch + ".reason"));
        assertTrue(Math.abs(blacklist.getLong(notch + ".expiry") - now - 600000) < 5000);
        assertTrue(act("cmd Admin /ea blacklist remove Steve").contains("[Admin] §aИгрок Steve успешно удален из ЧС ивентов."));
        assertTrue(act("cmd Admin /ea blacklist remove Steve").contains("[Admin] §cИгрок не найден в черном списке."));
        assertFalse(YamlConfiguration.loadConfiguration(file("blacklist.yml")).contains(steve));
    }

    @Test
    void tempaddRefusesABadTime() {
        act("join Admin op");
        // An unknown unit, a non-number and a zero amount are each refused, and none of them
        // writes an entry.
        for (String time : List.of("10x", "tenm", "0d")) {
            assertTrue(act("cmd Admin /ea blacklist tempadd Notch " + time + " спам").contains("[Admin] §cНеверный формат времени!"), time);
        }
        assertTrue(act("cmd Admin /ea blacklist tempadd Notch").contains("[Admin] §cИспользование: /ea blacklist tempadd"));
        assertFalse(YamlConfiguration.loadConfiguration(file("blacklist.yml")).contains("players"));
    }

    @Test
    void aLapsedTemporaryEntryIsDroppedAndLetsThePlayerIn() throws Exception {
        startEvent();
        act("cmd Admin /ea blacklist tempadd Steve 1d спам");
        assertTrue(act("cmd Steve /event").contains(got("Steve", "blacklist-blocked-msg").replace("%reason%", "спам")));
        long expiry = YamlConfiguration.loadConfiguration(file("blacklist.yml")).getLong("players." + Bukkit.getPlayer("Steve").getUniqueId() + ".expiry");
        // Moves the stored expiry one second into the past. The restart loads that file, and the
        // new server needs the event started again.
        restartWith("blacklist.yml", "expiry: " + expiry, "expiry: " + (System.currentTimeMillis() - 1000));
        startEvent();
        assertTrue(act("cmd Steve /event").contains(got("Steve", "confirm-question")));
        // Letting Steve through also removed his lapsed entry from the file.
        assertFalse(YamlConfiguration.loadConfiguration(file("blacklist.yml")).contains("players." + Bukkit.getPlayer("Steve").getUniqueId()));
    }

    @Test
    void adminCommandsNeedThePermissionAndOtherwiseShowHelp() {
        act("join Admin op", "join Steve");
        assertTrue(act("cmd Steve /ea set 0").contains(got("Steve", "no-permission")));
        assertTrue(act("cmd Steve /eventadmin end").contains(got("Steve", "no-permission")));
        // No subcommand, or an unknown one such as fly, shows the help list.
        assertTrue(act("cmd Admin /ea").contains("[Admin] §cКоманды администратора:"));
        assertTrue(act("cmd Admin /eventadmin fly").contains("[Admin] /ea blacklist [add/tempadd/remove] — Управление ЧС"));
    }

    @Test
    void enderChestIsBlockedForParticipantsOnly() {
        startEvent();
        enter("Steve");
        // /ec is not a registered command, as Admin's reply below shows, so the missing Unknown
        // command reply means the plugin cancelled the line before dispatch.
        for (String command : List.of("/ec", "/enderchest", "/ECHEST open", "/ender")) {
            String printed = act("cmd Steve " + command);
            assertTrue(printed.contains(got("Steve", "enderchest-blocked")) && !printed.contains("Unknown command"), command);
        }
        // The warning is printed before the click line, so it is sent while the interaction is
        // handled.
        assertTrue(act("click Steve ENDER_CHEST").contains(got("Steve", "enderchest-blocked") + "\nSteve right-clicks ENDER_CHEST: cancelled"));
        assertTrue(act("click Steve CHEST").contains("right-clicks CHEST\n"));
        assertEquals("[Admin] Unknown command. Type \"/help\" for help.\nAdmin right-clicks ENDER_CHEST\n", act("cmd Admin /ec", "click Admin ENDER_CHEST"));
    }

    @Test
    void deathAtTheEventDropsNothingAndRestoresAtTheSavedSpot() {
        String before = steveEntersAndChanges();
        assertTrue(act("die Steve").contains("Steve died; dropped [] and 0 exp\nSteve respawned at world 0.0 64.0 0.0 0.0 0.0"));
        // The restore comes on the third tick after respawn, not before.
        assertFalse(act("tick 2").contains("Steve"));
        assertTrue(act("tick 1").contains(got("Steve", "death-restore-msg")));
        assertEquals(before, act("show Steve"));
        assertTrue(act("cmd Steve /event back").contains(got("Steve", "nowhere-to-return")));
    }

    @Test
    void aParticipantWhoQuitsIsSentBackOnJoiningAgain() {
        String before = steveEntersAndChanges();
        act("quit Steve", "join Steve");
        // The return comes on the fifth tick after joining.
        assertFalse(act("tick 4").contains("Steve"));
        assertTrue(act("tick 1").contains(got("Steve", "safe-join-return")));
        assertEquals(before, act("show Steve"));
    }

    @Test
    void eventAndConfirmRefuse() {
        act("join Steve");
        assertTrue(act("cmd console /event").contains(got("console", "only-players")));
        assertTrue(act("cmd Steve /event").contains(got("Steve", "no-event")));
        assertTrue(act("cmd Steve /event confirm").contains(got("Steve", "event-ended-tp-fail")));
        startEvent();
        assertTrue(act("cmd Steve /event", "cmd Steve /event").contains(got("Steve", "already-sent")));
        act("cmd Steve /event confirm", "cmd Steve /event back");
        // With one-time entry on, leaving used up the chance, so both /event and confirm are
        // refused.
        assertTrue(act("cmd Steve /event").contains(got("Steve", "one-chance-error")));
        assertTrue(act("cmd Steve /event confirm").contains(got("Steve", "one-chance-error")));
        act("join Alex", "cmd Alex /event");
        // Changes only the config in memory, to a world the server lacks, so both a pending
        // confirm and a new /event find no event spot.
        plugin.getConfig().set("event.world", "old_world");
        assertTrue(act("cmd Alex /event confirm").contains(got("Alex", "no-location-set")));
        assertTrue(act("cmd Alex /event").contains(got("Alex", "no-location-set")));
        act("cmd Admin /ea close");
        assertTrue(act("cmd Alex /event confirm").contains(got("Alex", "time-expired")));
    }

    @Test
    void confirmRechecksWhatChangedSinceThePrompt() {
        startEvent();
        // All three ask before the cap is set, so confirm must check the cap again.
        act("join Alex", "join Bob", "cmd Steve /event", "cmd Alex /event", "cmd Bob /event", "cmd Admin /ea maxplayers 1");
        enter("Admin");
        assertTrue(act("cmd Steve /event confirm").contains(got("Steve", "event-full")));
        // Alex and Bob each now hold a question from before being blacklisted or kicked.
        act("cmd Admin /ea maxplayers 0", "cmd Admin /ea blacklist add Alex", "cmd Bob /event confirm", "cmd Admin /ea kick Bob", "cmd Bob /event");
        assertTrue(act("cmd Alex /event confirm").contains(got("Alex", "blacklist-blocked-msg").replace("%reason%", "Не указана")));
        assertTrue(act("cmd Bob /event confirm").contains(got("Bob", "you-are-kicked")));
        act("cmd Admin /ea end");
        // A question asked before the end fails once the event is over.
        assertTrue(act("cmd Steve /event confirm").contains(got("Steve", "event-ended-tp-fail")));
    }

    @Test
    void withSaveInventoryOffNothingIsRestoredAndDeathDrops() {
        startEvent();
        // One-time entry goes off too, so Steve can enter a second time.
        act("cmd Admin /ea toggle inv", "cmd Admin /ea toggle once", "give Steve DIAMOND 5");
        enter("Steve");
        act("give Steve DIRT 3", "cmd Steve /event back");
        // With saving off, back leaves the dirt from the event in the inventory.
        assertTrue(act("show Steve").contains("inventory [DIAMOND x5, DIRT x3]"));
        enter("Steve");
        String printed = act("set Steve level 2", "die Steve", "tick 3");
        // Level 2 drops 2 × 7 = 14 exp along with every item, and the plugin sends Steve nothing
        // in three ticks.
        assertTrue(printed.contains("Steve died; dropped [DIAMOND x5, DIRT x3] and 14 exp\nSteve respawned at world 0.0 64.0 0.0") && !printed.contains("[Steve] "));
        assertTrue(act("show Steve").contains("inventory []"));
    }
}
