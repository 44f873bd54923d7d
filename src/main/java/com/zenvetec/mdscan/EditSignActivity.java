package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.os.Bundle;

public class EditSignActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sign);

        android.support.v7.app.a_2 actionBar = g();
        if (actionBar != null) {
            actionBar.b(30);
        }

        setTitle(R.string.edit_sign);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected Intent getActivityIntent() {
        return null;
    }
}
