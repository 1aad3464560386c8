package net.elnolor.utils;

/**
 * Supplies the text form of an object from outside its class.
 */
public interface FunctionToString<T> {
    String run(T obj);
}
