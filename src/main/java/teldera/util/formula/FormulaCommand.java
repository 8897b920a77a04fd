/*
 * Registers a command that evaluates a loaded formula by identifier and reports its numeric result
 * in chat. The suggestion provider reads FormulaManager's current formula map on each keystroke,
 * so suggestions follow the latest reload or sync. Both executable branches end in execute: the
 * bare form passes an empty string, which parseValues turns into an empty array. The greedy form
 * passes the rest of the line, which parseValues splits on whitespace. Execute returns 1 when it
 * sends a result and 0 when it sends a failure message.
 */
package teldera.util.formula;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /formula <id> [values…]} — evaluates a loaded formula.
 */
@Mod.EventBusSubscriber(modid = "ooformula", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FormulaCommand {

    private static final String CMD = "formula";

    private static final String ARG_FORMULA = "formula";
    private static final String ARG_VALUES = "values";

    private static final SuggestionProvider<CommandSourceStack> FORMULA_SUGGESTIONS = (ctx, b) -> {
        // Matching is a case-insensitive substring test, so typing "DMG" suggests
        // "mymod:base_dmg".
        String remain = b.getRemaining().toLowerCase();
        for (Identifier rl : FormulaManager.getAll().keySet()) {
            String s = rl.toString();
            if (s.toLowerCase().contains(remain)) b.suggest(s);
        }
        return b.buildFuture();
    };

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        d.register(
            Commands.literal(CMD).then(
                Commands.argument(ARG_FORMULA, IdentifierArgument.id())
                    .suggests(FORMULA_SUGGESTIONS)
                    .executes(ctx -> execute(ctx, ""))
                    .then(
                        Commands.argument(ARG_VALUES, StringArgumentType.greedyString())
                            .executes(ctx -> execute(ctx, StringArgumentType.getString(ctx, ARG_VALUES)))
                    )
            )
        );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx, String valuesStr) {
        // A well-formed identifier with no loaded formula is reported as unknown rather than
        // thrown.
        final Identifier id = IdentifierArgument.getId(ctx, ARG_FORMULA);
        final IFormula f = FormulaManager.getOrNull(id);
        if (f == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown formula: " + id));
            return 0;
        }
        double[] values = parseValues(valuesStr);
        try {
            // Only IllegalArgumentException is caught and always reported as too few values; any
            // other exception from accept propagates to the command system.
            double res = f.accept(values);
            ctx.getSource().sendSuccess(() -> Component.literal(String.valueOf(res)), false);
            return 1;
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendFailure(Component.literal("Formula " + id + " expects at least " + f.expectInputSize() + " values"));
            return 0;
        }
    }

    // Unparseable tokens are read as 0.0
    private static double[] parseValues(String input) {
        // Blank or empty input gives a zero-length array, so the formula is called with no values.
        if (input.isBlank()) return new double[0];
        // Trimming first stops a leading space from producing an empty first token; " 2 x 3.5"
        // yields [2.0, 0.0, 3.5].
        String[] parts = input.trim().split("\\s+");
        double[] vals = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try { vals[i] = Double.parseDouble(parts[i]); }
            catch (NumberFormatException ex) { vals[i] = 0.0; }
        }
        return vals;
    }
}
