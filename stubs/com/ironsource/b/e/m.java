/*
 * Stand-in for the offer wall listener type of an offer wall ad SDK that no registry serves:
 * only the callbacks that com.dalvetix.client.a.EmptyListener overrides.
 */
package com.ironsource.b.e;

import com.ironsource.b.c.b_2;

public interface m {
    void a();

    void a(b_2 error);

    void a(boolean available);

    boolean a(int credits, int totalCredits, boolean totalCreditsFlag);

    void b();

    void b(b_2 error);
}
