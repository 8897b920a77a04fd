/* Stand-in for Forge's CustomPayloadEvent: what a packet handler is told of where it runs. */
package net.minecraftforge.event.network;

public class CustomPayloadEvent {

    public static class Context {
        private final boolean clientSide;

        public Context(boolean clientSide) {
            this.clientSide = clientSide;
        }

        public boolean isClientSide() { return clientSide; }
    }
}
