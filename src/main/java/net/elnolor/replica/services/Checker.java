/*
 * One yes-or-no test applied to an item of type T.
 */
package net.elnolor.replica.services;

public interface Checker<T> {
    boolean check(T item);
}
