/*
 * An empty final class in this package, with no members.
 */
package net.valnoza.radio;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
