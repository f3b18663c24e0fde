/*
 * Shows a placeholder screen titled "Extra". layoutID is set before super.onCreate runs, so it is
 * in place when the base class creates the screen.
 */
package nl.fenrira.meta;

import android.os.Bundle;
import android.view.View;

import nl.fenrira.common.BaseActivity;

public class Under_Construction extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutID = R.layout.underconstruction;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set after super.onStart has run.
        toptitle.setVisibility(View.VISIBLE);
        title.setText("Extra");
    }
}
