/*
 * A plain mutable holder for three int values, with public fields and no methods.
 */
package com.garretra.videotimestamp;

public class IntTriple {
	public int firstValue;
	public int secondValue;
	public int thirdValue;
}
