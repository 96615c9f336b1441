/*
 * Has one constant, the only name valueOf accepts.
 */
package net.mivorio.dev715649.app1007750;

/**
 * How remote tracks reach the player. STREAM plays them straight from their URL.
 */
enum StreamType {
    STREAM
}
