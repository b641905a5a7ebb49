/*
 * Shows the about screen, with the app name and version name as its title line, and uses slide
 * transitions when it opens and closes.
 */
package com.jalleria.juventuscam.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.ApplicationUtils;
import com.jalleria.juventuscam.R;

public class AboutActivity extends ActionBarActivity {

    @InjectView(R.id.title)
    TextView mTitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Injector.inject(this);

        getSupportActionBar().setTitle(R.string.about_us);

        // Yields, for example, "Name v.1.2"; String.format prints a null name or version as the
        // text null.
        mTitleView.setText(
                String.format("%s v.%s", ApplicationUtils.getApplicationName(), ApplicationUtils.getVersionName()));
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the right-hand slide replaces the default closing
        // transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
