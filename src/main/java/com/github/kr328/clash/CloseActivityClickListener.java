package com.github.kr328.clash;

import android.app.Activity;
import android.view.View;

/**
 * Click listener selected by classId; 9 closes the captured activity (the agent web page's back
 * button).
 */
public final class CloseActivityClickListener implements View.OnClickListener {
    private final int classId;
    private final Object captured;

    public CloseActivityClickListener(int classId, Object captured) {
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
