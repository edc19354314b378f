/*
 * No-op implementation of m: each void override does nothing and the boolean override answers
 * false, so an instance fits wherever an m is required.
 */
package com.dalvetix.client.a;

import com.ironsource.b.e.m;

public class EmptyListener implements m {
    @Override
    public void a() {
        // Empty implementation.
    }

    @Override
    public void a(com.ironsource.b.c.b_2 b) {
        // Empty implementation.
    }

    @Override
    public void a(boolean b) {
        // Empty implementation.
    }

    @Override
    public boolean a(int i, int max, boolean b) {
        // Always false, whatever the three arguments are.
        return false;
    }

    @Override
    public void b() {
        // Empty implementation.
    }

    @Override
    public void b(com.ironsource.b.c.b_2 b) {
        // Empty implementation.
    }
}
