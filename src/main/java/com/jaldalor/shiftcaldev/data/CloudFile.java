/*
 * Declares an empty type with no fields or behaviour.
 */
package com.jaldalor.shiftcaldev.data;

public class CloudFile {
}
