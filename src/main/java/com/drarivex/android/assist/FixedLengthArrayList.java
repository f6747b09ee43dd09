package com.drarivex.android.assist;

import java.util.ArrayList;

public class FixedLengthArrayList <E> extends ArrayList <E> {   
	private int length;
  
	public FixedLengthArrayList(int length){   
		this.length = length;   
	}   
  
	@Override   
	public boolean add(E object) {   
		// When full, the element at the last index is removed before appending, so the new item
		// replaces the previous newest one.
		if(size() == length){   
			remove(length - 1);   
		}   
		return super.add(object);   
	}   
}
