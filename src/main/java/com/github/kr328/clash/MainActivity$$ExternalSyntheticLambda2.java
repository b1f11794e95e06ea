package com.github.kr328.clash;

import android.app.Activity;
import android.view.View;

/**
 * Shared click listener, selected by classId; 9 closes the captured activity (the agent web page's
 * back button).
 */
public final class MainActivity$$ExternalSyntheticLambda2 implements View.OnClickListener {
    private final int classId;
    private final Object captured;

    public MainActivity$$ExternalSyntheticLambda2(int classId, Object captured) {
        this.classId = classId;
        this.captured = captured;
    }

    @Override
    public void onClick(View view) {
        if (classId == 9) {
            ((Activity) captured).finish();
        }
    }
}
