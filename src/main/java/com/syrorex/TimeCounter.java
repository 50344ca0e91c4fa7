package com.syrorex;

/** Time related helpers. */
public class TimeCounter {
  /**
   * Blocks the calling thread for the given number of milliseconds.
   * @throws InterruptedException when the thread is interrupted while waiting
   */
  public static void sleepCounter(long ms) throws InterruptedException {
    Thread.sleep(ms);
  }
}
