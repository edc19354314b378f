/*
 * Stand-in for the error type of an offer wall ad SDK that no registry serves; the listener's
 * error callbacks take it and nothing reads from it.
 */
package com.ironsource.b.c;

public class b_2 {
}
