// Stand-in for Brigadier's ArgumentType: reads an argument's value from its word.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
