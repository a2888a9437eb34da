/*
 * Declares an empty public class in this package, with no members.
 */
package com.meldalix;

public class httputils2service {
}
