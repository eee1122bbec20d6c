/*
 * Shows the Sina login screen inside the shared main-activity shell. start launches it for a
 * result with a connect action, the content fragment gets the launching intent's extras as its
 * arguments, and slide animations play on opening and closing.
 */
package me.papa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoginSinaFragment;

public class LoginSinaActivity extends MainActivity {

    public static void start(Context context) {

        Intent intent = new Intent(context, LoginSinaActivity.class);
        intent.setAction("me.papa.WEIBO.ACTION_CONNECT");
        ((FragmentActivity) context).startActivityForResult(intent, 102);
    }

    @Override
    protected final BaseFragment createContentFragment() {

        final LoginSinaFragment fragment = new LoginSinaFragment();
        final Bundle arguments = getIntent().getExtras();
        fragment.setArguments(arguments);
        setContentFragment(fragment);
        return contentFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }

    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
    }
}
