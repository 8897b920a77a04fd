/* Stand-in for Forge's network Channel: its protocol version test. */
package net.minecraftforge.network;

public abstract class Channel {

    /** Which protocol versions of the other side a channel accepts. */
    public interface VersionTest {
        boolean accepts(int version);

        static VersionTest exact(int version) {
            return other -> other == version;
        }
    }
}
