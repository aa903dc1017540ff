package com.garvevik.wildboar;

// TODO(issue 7)
class ReadFailureRunnable implements Runnable {
    ReadFailureRunnable(Audio73171 activity, AudioItem item) { }
    @Override
    public void run() { }
}
