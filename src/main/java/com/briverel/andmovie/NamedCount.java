/*
 * Holds a fixed label and count, printed as the label alone.
 */
package com.briverel.andmovie;

public class NamedCount
{
	public final String name;
	public final int    count;
	
	public NamedCount(final String n, final Integer c)
	{
		name  = n;
		// Unboxing here throws NullPointerException when c is null.
		count = c;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
