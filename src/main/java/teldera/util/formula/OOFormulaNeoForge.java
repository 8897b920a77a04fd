/*
 * Marks the mod class for id ooformula, whose only member is a static logger created when the
 * class is first initialized.
 */
package teldera.util.formula;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Entry point for the OOFormula NeoForge mod.
 *
 * <p>The {@link Mod} annotation marks it as the main mod class for the given mod id.
 * It exposes a single {@link Logger} instance for the rest of the code.</p>
 */
@Mod(value = "ooformula")
public class OOFormulaNeoForge {

    public static final Logger LOGGER = LogUtils.getLogger();
}
