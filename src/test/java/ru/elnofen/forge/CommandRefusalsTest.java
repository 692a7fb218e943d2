package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The refusals and limits of the game master's and the player's commands, as the server start
 * prints them. English lines are built from en_us.json as it stands when the test runs.
 */
class CommandRefusalsTest {
    @TempDir Path dir;

    /** The English text of a key with its %s / %n$s filled in. */
    private static String lang(String key, Object... args) throws IOException {
        JsonObject lang = JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/elnofen/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertTrue(lang.has(key), "no lang key " + key);
        return String.format(lang.get(key).getAsString(), args);
    }

    private static int count(String out, String text) {
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void colonyHordeAndDungeonCommandsRefuseWhatTheyCannotDo() throws Exception {
        String out = StartRun.server(dir.resolve("world"),
                "elnofen horde start", "elnofen village found", "elnofen dungeon status 99", "elnofen dungeon spawn nothing",
                "elnofen found here", "tick sprint 200",
                "elnofen give wood -100000", "elnofen give wood 7", "elnofen give gold 5", "elnofen build nothing",
                "elnofen horde stop", "elnofen sleep 9", "elnofen wake",
                "elnofen dungeon spawn small_crypt 1 100 64 100", "elnofen dungeon spawn small_crypt 1 103 64 100");
        // before any colony
        assertTrue(out.contains("elnofen: поселения нет"), out);
        assertTrue(out.contains("elnofen: сначала нужна столица"), out);
        assertTrue(out.contains(lang("elnofen.dungeon.cmd.not_found", 99)), out);
        assertTrue(out.contains(lang("elnofen.dungeon.cmd.kind_unknown", "nothing")), out);
        // resources clamp at zero, then add
        assertTrue(Pattern.compile(" wood = 0\\R(.*\\R)*.* wood = 7").matcher(out).find(), out);
        assertTrue(out.contains("elnofen: неизвестный ресурс gold"), out);
        assertTrue(out.contains("elnofen: нет такого здания: nothing"), out);
        assertTrue(Pattern.compile("elnofen: Мор у .+ не идёт").matcher(out).find(), out);
        assertTrue(out.contains("elnofen: колония не найдена"), out);
        assertTrue(Pattern.compile("elnofen: .+ не спит").matcher(out).find(), out);
        // a second probe within 8 blocks of a running one is refused; the first one is taken
        assertEquals(1, count(out, lang("elnofen.dungeon.cmd.spawn_fail", "проба уже идёт")), out);
    }

    @Test
    void realmAndCultFoundingFollowThePlayersPath() throws Exception {
        String out = StartRun.server(dir.resolve("world"),
                "vw class set Dev ruler cult_leader",
                "vw realm found plains", "vw cult found flame", "vw realm found nowhere",
                "elnofen found here", "tick sprint 200",
                "tp 12 64 0", "vw cult found flame",
                "tp 42 64 0", "vw cult found nothing", "vw cult found flame", "tick sprint 20", "vw cult found flame",
                "vw class set Dev warrior berserk", "vw realm found plains", "vw cult found flame");
        // a cult leader may not found a realm; without a village there is no cult
        assertTrue(out.contains(lang("elnofen.realm.fail.cult")), out);
        assertTrue(out.contains(lang("elnofen.cult.fail.no_village")), out);
        assertTrue(out.contains(lang("elnofen.realm.fail.style", "nowhere")), out);
        // not on the altar's doorstep, not under an unknown religion, and only once
        assertTrue(out.contains(lang("elnofen.cult.fail.too_close")), out);
        assertTrue(out.contains(lang("elnofen.cult.fail.religion", "nothing")), out);
        assertEquals(1, count(out, lang("elnofen.cult.fail.already")), out);
        // off the ruler path neither realm nor cult
        assertTrue(out.contains(lang("elnofen.realm.fail.not_ruler")), out);
        assertTrue(out.contains(lang("elnofen.cult.fail.not_cardinal")), out);
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void refusedCharmTellsItsReasonOnce() throws Exception {
        // Charm's slot is opened in the skills screen's class lane (its first two spec nodes);
        // the cast then finds no cult
        String out = StartRun.run("host.ClientStart", 4, dir.resolve("world"),
                "vw class set Dev ruler cult_leader", "vw renown give Dev 3000", "key key.elnofen.skills",
                "tick sprint 2", "press t", "tick sprint 2", "click 190 62", "tick sprint 2", "press enter",
                "tick sprint 10", "click 242 62", "tick sprint 2", "press enter", "tick sprint 10", "esc",
                "vw ability cast 1", "tick sprint 2");
        String cast = out.substring(out.indexOf("> vw ability cast 1"));
        assertEquals(1, count(cast, "[Dev|bar] "), cast);
        assertTrue(cast.contains("[Dev|bar] " + lang("elnofen.cult.fail.no_cult")), out);
    }
}
