/*
 * String-keyed bag of task arguments. Its typed getters accept either the boxed value or its text
 * form and throw Exception when neither converts.
 */
package com.drarivex.android.task;

import java.util.HashMap;

/**
 * 任务参数
 */

public class TaskParams {
	private HashMap<String, Object> params = new HashMap<String, Object>();

	public void put(String key, Object value) {
		params.put(key, value);
	}

	/**
	 * A missing key and a key stored with null both give null here.
	 */
	public Object get(String key) {
		if (params.containsKey(key))
			return params.get(key);
		return null;
	}
	
	public TaskParams(){
		
	}

	/**
	 * Accepts a Boolean or the strings "true"/"false" in any case. A missing key fails with
	 * NullPointerException at value.equals, not with the message below.
	 */
	public Boolean getBoolean(String key) throws Exception {
		Object value = get(key);
		if (value.equals(true) || ( value instanceof String&&  value.toString().equalsIgnoreCase("true")))
			return true;
		else if (value.equals(false) || (value instanceof String&&value.toString().equalsIgnoreCase("false")))
			return false;
		throw new Exception("the value is not a boolen:" + value.toString());
	}

	public TaskParams(String key,Object value){
		this();
		params.put(key, value);
	}
	
	/**
	 * Numbers convert directly; anything else is parsed from toString, so "3.5" gives 3.5. A null
	 * value throws NullPointerException from the catch block itself.
	 */
	public double getDouble(String key) throws Exception {
		Object value = get(key);
		try {
			if(value instanceof Number)
			return ((Number)value).doubleValue();
			else  
				return Double.parseDouble(value.toString());
		} catch (Exception e) {
			throw new Exception(value.toString() + " is not a number");
		}
	}

	/**
	 * A Number is narrowed, so 3.9 gives 3, but the string "3.9" fails parseInt and throws.
	 */
	public int getInt(String key) throws Exception {
		Object value = get(key);
		try {
					if(value instanceof Number)
						return ((Number)value).intValue();
					else  
						return Integer.parseInt(value.toString());
				} catch (Exception e) {
					throw new Exception(value.toString() + "is not a int ");
				}
	}

	public Long getLong(String key) throws Exception {
		Object value = get(key);
		try {
			if(value instanceof Number)
				return ((Number)value).longValue();
			else  
				return Long.parseLong(value.toString());
		} catch (Exception e) {
			throw new Exception(value.toString() + " is not a long");
		}

	}

	public String getString(String key) {
		Object value = get(key);
		if (value == null)
			return null;
		return value.toString();
	}

	/**
	 * True even when the key holds null, which get cannot tell apart from a missing key.
	 */
	public Boolean has(String key) {
		return params.containsKey(key);
	}

}
