/*
 * Forge mod entry class registered under id "ooformula", exposing a shared logger.
 */
package teldera.util.formula;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(OOFormula.MODID)
public class OOFormula {
    public static final String MODID = "ooformula";
    public static final Logger LOGGER = LogUtils.getLogger();
}
