/*
 * Holds a single compile-time boolean constant, PLAY, set to false.
 */
package it.calvifen.app;

final class Flavor {
    static final boolean PLAY = false;
}
