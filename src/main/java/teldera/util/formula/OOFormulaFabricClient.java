/*
 * Client-only Fabric entry point that starts the client side of formula networking.
 */
package teldera.util.formula;

import net.fabricmc.api.ClientModInitializer;

public class OOFormulaFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FormulaNetwork.initClient();
    }
}
