/*
 * Shows the download queue by placing a DownloadQueueFragment into a FrameLayout built in code.
 */
package org.belbero.android.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import org.belbero.android.R;
import org.belbero.android.fragments.DownloadQueueFragment;

public class DownloadQueueActivity extends SecondActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backToMainActivity = true;


        FrameLayout frame = new FrameLayout(this);
        // The frame needs the content_frame id because the transaction below finds its container
        // by that id.
        frame.setId(R.id.content_frame);
        setContentView(frame);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DownloadQueueFragment()).commit();
    }
}
