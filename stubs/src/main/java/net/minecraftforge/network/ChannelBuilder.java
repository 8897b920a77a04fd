/* Stand-in for Forge's ChannelBuilder: names a channel and sets its protocol version. */
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public class ChannelBuilder {
    private final Identifier name;
    private int version;
    private Channel.VersionTest accepted = other -> true;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.version = version;
        return this;
    }

    public ChannelBuilder acceptedVersions(Channel.VersionTest test) {
        this.accepted = test;
        return this;
    }

    public SimpleChannel simpleChannel() {
        return new SimpleChannel(name, version, accepted);
    }
}
