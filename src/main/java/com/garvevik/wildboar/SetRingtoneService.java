package com.garvevik.wildboar;

import android.app.IntentService;
import android.content.Intent;

// TODO(issue 4)
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
