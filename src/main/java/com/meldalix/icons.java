/*
 * Declares an empty public class here; it has no fields or methods.
 */
package com.meldalix;

public class icons {
}
