package com.garvevik.wildboar;

// TODO(issue 3): the soundboard's playback service
public class SoundboardService extends AudioService {
}
