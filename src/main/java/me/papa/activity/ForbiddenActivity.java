/*
 * Shows a static layout whose close view acts like the back button, and reports pause and resume
 * to analytics. show() starts it with CLEAR_TOP. The layout id comes from an overridable method,
 * so a subclass can supply its own layout.
 */
package me.papa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import me.papa.R;
import me.papa.analytics.UmengAnalytics;

public class ForbiddenActivity extends FragmentActivity {

    private TextView closeView;

    public static void show(Context context) {
        Intent intent = new Intent(context, ForbiddenActivity.class);
        // CLEAR_TOP removes activities above an existing instance in the task instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    protected int getLayoutId() {
        return R.layout.layout_forbidden;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        closeView = (TextView)findViewById(R.id.close);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onBackPressed, so it behaves the same as the system back
                // key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        // Resume is reported before super.onResume, while pause is reported after super.onPause.
        UmengAnalytics.onResume(this);
        super.onResume();
    }
}
