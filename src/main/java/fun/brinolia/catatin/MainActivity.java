/*
 * Declares the app's public activity, inheriting everything from NativeActivity and adding
 * nothing.
 */
package fun.brinolia.catatin;

public final class MainActivity extends NativeActivity {}
