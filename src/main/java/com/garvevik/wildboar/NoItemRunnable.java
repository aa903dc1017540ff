package com.garvevik.wildboar;

// TODO(issue 7)
class NoItemRunnable implements Runnable {
    NoItemRunnable(Audio73171 activity) { }
    @Override
    public void run() { }
}
