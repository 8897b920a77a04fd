/*
 * Writes datapack files into a fresh temporary folder and runs Launcher with a loader name
 * ('forge' or 'neoforge'), that folder and scripted console lines. It then checks the printed
 * output and the static state of FormulaManager and FormulaNetwork. Launcher's return status is
 * put before its output, so 0 or 1 opens every captured string. A later launch replaces the
 * formulas of an earlier one, as the login test shows after deleting its files.
 */
package teldera.util.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Jobs 5 to 8: the mod started by the stand-in host on a datapack written here. */
class StartTest {
    /**
     * max(atk - def, 1): 10 and 3 give 7, while 2 and 3 give 1.
     */
    private static final String DAMAGE = "{\"inputs\": [\"atk\", \"def\"], \"formula\": \"max(#atk - #def, 1)\"}";
    /**
     * This is the id of data/ooformula/formula/combat/damage.json: the namespace folder, then the
     * path under formula/ without .json.
     */
    private static final Identifier DAMAGE_ID = Identifier.fromNamespaceAndPath("ooformula", "combat/damage");

    @TempDir
    Path pack;

    /**
     * Writes under the pack's data folder, creating any missing folders first.
     */
    private void write(String file, String text) throws IOException {
        Path path = pack.resolve("data").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** Runs the launcher; returns its exit status, then what it printed. */
    private String launch(String loader, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = Launcher.run(new String[] {loader, pack.toString()},
                new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true, StandardCharsets.UTF_8));
        return status + "\n" + out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void forgeReloadLoadsEveryFormulaFile() throws Exception {
        write("ooformula/formula/combat/damage.json", DAMAGE);
        write("other/formula/half.json", "{\"input\": 1, \"formula\": \"#0 / 2\"}");
        // Neither the .txt file nor the JSON outside a formula folder appears among the loaded
        // ids.
        write("ooformula/formula/notes.txt", "not a formula");
        write("ooformula/recipes/x.json", "{}");
        assertTrue(launch("forge").startsWith("0\nLoaded formulas: [ooformula:combat/damage, other:half]\n"));
        assertEquals(7, FormulaManager.get(DAMAGE_ID).accept(10, 3));
        assertTrue(FormulaManager.contains(Identifier.fromNamespaceAndPath("other", "half")));
        // getOrNull gives null for an unknown id, where get throws and names the id.
        assertNull(FormulaManager.getOrNull(Identifier.fromNamespaceAndPath("ooformula", "half")));
        assertEquals("Unknown formula: ooformula:half", assertThrows(IllegalArgumentException.class,
                () -> FormulaManager.get(Identifier.fromNamespaceAndPath("ooformula", "half"))).getMessage());
        assertEquals(2, FormulaManager.getAll().size());
        // The raw text kept for each id is compared as parsed JSON.
        assertEquals(JsonParser.parseString(DAMAGE), JsonParser.parseString(FormulaManager.getAllRawJson().get(DAMAGE_ID)));
    }

    @Test
    void aBadFileFailsTheLoadNamingIt() throws Exception {
        write("ooformula/formula/combat/damage.json", DAMAGE);
        write("ooformula/formula/broken.json", "{\"inputs\": [\"a\"], \"formula\": \"#a +\"}");
        String out = launch("forge");
        // The incomplete expression '#a +' fails the whole load even though damage.json is valid.
        // The status is 1, the exception names the file's id, and no Loaded formulas line is
        // printed.
        assertTrue(out.startsWith("1\njava.lang.RuntimeException: Failed to load formula: ooformula:broken\n"), out);
        assertFalse(out.contains("Loaded formulas"), out);
    }

    @Test
    void formulaCommandPrintsResultsAndFailures() throws Exception {
        write("ooformula/formula/combat/damage.json", DAMAGE);
        // Lines with and without a leading slash both run. The expected replies are 7.0, then 2.0
        // for '2 x', then an unknown-id message and a too-few-values message.
        String out = launch("forge", "/formula ooformula:combat/damage 10 3", "formula ooformula:combat/damage 2 x",
                "/formula ooformula:nope 1", "/formula ooformula:combat/damage 10");
        assertTrue(out.endsWith("\n7.0\n2.0\nUnknown formula: ooformula:nope\n"
                + "Formula ooformula:combat/damage expects at least 2 values\n"), out);
    }

    @Test
    void formulaIdsAreSuggested() throws Exception {
        write("ooformula/formula/combat/damage.json", DAMAGE);
        write("ooformula/formula/reward.json", DAMAGE);
        write("other/formula/damage.json", DAMAGE);
        // A typed 'ooformula:' offers only that namespace's ids. 'dam' offers
        // ooformula:combat/damage and other:damage but not ooformula:reward.
        String out = launch("forge", "suggest formula ooformula:", "suggest /formula dam");
        assertTrue(out.endsWith("\n[ooformula:combat/damage, ooformula:reward]\n"
                + "[ooformula:combat/damage, other:damage]\n"), out);
    }

    @Test
    void loginSendsTheFormulasToTheClient() throws Exception {
        write("ooformula/formula/combat/damage.json", DAMAGE);
        write("other/formula/half.json", "{\"input\": 1, \"formula\": \"#0 / 2\"}");
        assertTrue(launch("forge").contains("\nClient formulas: [ooformula:combat/damage, other:half]\n"));

        Files.delete(pack.resolve("data/ooformula/formula/combat/damage.json"));
        Files.delete(pack.resolve("data/other/formula/half.json"));
        assertTrue(launch("forge").contains("\nClient formulas: []\n"));
        List<byte[]> sent = new ArrayList<>();
        // The login handler is called directly, with a player whose connection records each
        // packet's bytes. With no formulas loaded, nothing is sent.
        FormulaNetwork.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(new ServerPlayer((channel, packet) -> sent.add(packet))));
        assertTrue(sent.isEmpty());
    }

    @Test
    void neoForgeLoadsTheSameFiles() throws Exception {
        write("ooformula/formula/combat/damage.json", DAMAGE);
        assertEquals("0\nLoaded formulas: [ooformula:combat/damage]\n", launch("neoforge"));
        assertEquals(Set.of(DAMAGE_ID), FormulaManager.getAll().keySet());
        // max(2 - 3, 1) = 1.
        assertEquals(1, FormulaManager.get(DAMAGE_ID).accept(2, 3));

        // This file gives neither inputs nor input, and the load must fail under NeoForge too.
        write("ooformula/formula/broken.json", "{\"formula\": \"#0\"}");
        String out = launch("neoforge");
        assertTrue(out.startsWith("1\njava.lang.RuntimeException: Failed to load formula: ooformula:broken\n"), out);
    }
}
