/* Stand-in for Minecraft's Identifier: a namespace and a path, written namespace:path. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** Reads {@code namespace:path}, or a bare path in the minecraft namespace; throws on characters an id may not hold. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        Identifier id = colon < 0 ? new Identifier("minecraft", text)
                : new Identifier(text.substring(0, colon), text.substring(colon + 1));
        if (!id.namespace.matches("[a-z0-9_.-]+") || !id.path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Invalid identifier: " + text);
        return id;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }
}
