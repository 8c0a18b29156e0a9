/*
 * Declares an enum whose one constant, STREAM, is the only value any PlayerType can take.
 */
package com.mitedor.abksani;

enum PlayerType {
    STREAM
}
