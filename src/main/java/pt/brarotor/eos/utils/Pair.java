/*
 * Serializable holder of two values of any types; the first can be replaced after construction,
 * while the second has no setter.
 */
package pt.brarotor.eos.utils;

import java.io.Serializable;

public class Pair<F, S> implements Serializable {
    private F first;
    private S second;

    public Pair(F f, S s) {
        this.first = f;
        this.second = s;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public void setFirst(F f) {
        first = f;
    }
}
