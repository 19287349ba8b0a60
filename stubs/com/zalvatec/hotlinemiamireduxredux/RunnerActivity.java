// Stand-in for the game runner's RunnerActivity, the activity the game runs in. The runner is the
// host that loads this extension and no registry serves it.
package com.zalvatec.hotlinemiamireduxredux;

import android.app.Activity;
import android.os.Bundle;

public class RunnerActivity extends Activity {
    public static Activity CurrentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
    }
}
