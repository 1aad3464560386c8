// Stand-in for the Foxit PDF SDK's com.foxit.sdk.common.Progressive (the SDK is not served here):
// a pending job done in one step on the first resume.
package com.foxit.sdk.common;

public class Progressive {

    /** The SDK's state for a finished job (1 would mean "to be continued"). */
    private static final int e_Finished = 2;

    private Runnable step;

    Progressive(Runnable step) {
        this.step = step;
    }

    public int resume() {
        if (step != null) {
            Runnable s = step;
            step = null;
            s.run();
        }
        return e_Finished;
    }

    public void delete() {
        step = null;
    }
}
