/*
 * Runs the mod's common startup through Fabric by calling the formula manager, command and network
 * setup in sequence.
 */
package teldera.util.formula;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OOFormulaFabric implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("ooformula");

	@Override
	public void onInitialize() {
		FormulaManagerSetup.init();
        FormulaCommand.init();
        FormulaNetwork.init();
	}
}
