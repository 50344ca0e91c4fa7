/*
 * Holds two values of independent types; the getters read them and the setters replace them in
 * place, with no null checks.
 */
package com.syrorex;

/** A mutable pair of two values. */
public class Pair<F, S> {
  private F _first;
  private S _second;

  public Pair(F first, S second) {
    _first = first;
    _second = second;
  }

  public F getFirst() {
    return _first;
  }

  public S getSecond() {
    return _second;
  }

  public void setFirst(F first) {
    _first = first;
  }

  public void setSecond(S second) {
    _second = second;
  }
}
