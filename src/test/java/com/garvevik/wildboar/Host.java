package com.garvevik.wildboar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves undone: it binds no real service by itself, so the
 * real services are created here and their binders registered for the screen's bind intents.
 */
final class Host {
    static SoundboardService soundboardService;

    private Host() {
    }

    static ActivityController<Audio73171> startScreen() {
        Application app = RuntimeEnvironment.getApplication();
        soundboardService = Robolectric.setupService(SoundboardService.class);
        Intent bind = new Intent("com.garvevik.wildboar.soundboard.action.START", null, app,
                SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SoundboardService.class), soundboardService.onBind(bind));
        ActivityController<Audio73171> controller = Robolectric.buildActivity(Audio73171.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The text of each row that the list shows. */
    static List<String> rows(Audio73171 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }
}
