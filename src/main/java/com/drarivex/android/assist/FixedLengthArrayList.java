package com.drarivex.android.assist;

import java.util.ArrayList;

public class FixedLengthArrayList <E> extends ArrayList <E> {   
	private int length;
  
	public FixedLengthArrayList(int length){   
		this.length = length;   
	}   
  
	@Override   
	public boolean add(E object) {   
		// When full, the oldest element is removed before appending, so the list keeps the
		// newest items.
		if(size() == length){   
			remove(0);   
		}   
		return super.add(object);   
	}   
}
