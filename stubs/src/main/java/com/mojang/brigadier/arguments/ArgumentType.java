// Stand-in for Mojang brigadier's ArgumentType (not served by Maven Central); it parses one word of
// the typed line instead of reading from a StringReader.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
