/*
 * Declares an empty public class in this package; it has no members.
 */
package com.meldalix;

public class setimage {
}
