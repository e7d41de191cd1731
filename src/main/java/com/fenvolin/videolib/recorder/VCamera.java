/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.fenvolin.videolib.recorder;

public class VCamera {
}
