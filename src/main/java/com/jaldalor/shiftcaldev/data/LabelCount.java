/*
 * Counts add calls and remembers the id passed in the most recent one.
 */
package com.jaldalor.shiftcaldev.data;

public class LabelCount 
{
	int labelId = 0;
	int count = 0;
	
	public void add(int id)
	{
		labelId = id;
		count++;
	}
	
	public int getId()
	{
		return labelId;
	}
	
	public int getCount()
	{
		return count;
	}
	
}
