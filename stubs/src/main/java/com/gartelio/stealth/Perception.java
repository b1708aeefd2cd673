// Stand-in for the stealth mod's API: perception states, declared in rising order of awareness.
package com.gartelio.stealth;

public final class Perception {
    private Perception() {}

    public enum State { UNAWARE, SUSPICIOUS, INVESTIGATING, ALERT }
}
