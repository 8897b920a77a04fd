/* Stand-in for Brigadier's ArgumentType: reads one argument's value from a command line. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {
    /** Reads the value at the reader's cursor and moves past it; throws when the text is no such value. */
    T parse(StringReader reader);
}
