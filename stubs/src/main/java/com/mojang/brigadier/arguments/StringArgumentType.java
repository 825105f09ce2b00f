// Stand-in for Mojang brigadier's StringArgumentType (not served by Maven Central): word() only.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** A word holds only the characters brigadier allows in an unquoted string. */
    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (!word.matches("[0-9A-Za-z_\\-.+]+")) {
            throw new CommandSyntaxException("Invalid word: " + word);
        }
        return word;
    }
}
