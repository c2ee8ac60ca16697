/*
 * An immutable two-value holder whose create method infers both type parameters from its
 * arguments.
 */
package com.tapsdk.tapad.internal.tracker.experiment.entities;

public class Pair<F, S> {

    public final F first;
    public final S second;

    private Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> create(F first, S second) {
        return new Pair<>(first, second);
    }
}
