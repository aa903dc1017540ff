/*
 * The kinds of player; STREAM, the only one, is also the preferences' default.
 */
package com.garvevik.wildboar;

public enum PlayerType {
    STREAM
}
