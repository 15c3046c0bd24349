/*
 * Declares an empty public class with no fields or methods.
 */
package com.eldatro.obd.bluetooth;

public class ELM327 {
}
