/*
 * Runs GotoPageFragmentActivity's page handling, marked translucent before the parent's onCreate
 * reads the flag.
 */
package me.papa.activity;

import android.os.Bundle;

public class TranslucentActivity extends GotoPageFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在父类初始化之前标记为透明页面
        isTranslucent = true;
        super.onCreate(savedInstanceState);
    }

}
