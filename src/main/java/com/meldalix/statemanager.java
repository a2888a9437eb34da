/*
 * Declares an empty public class with no fields or methods at all.
 */
package com.meldalix;

public class statemanager {
}
