/*
 * Collects Finance records in two separate lists, one for records to update and one for records to
 * create, and reports their combined count. Both lists start empty, so the add methods work right
 * after construction.
 */
package com.drarivex.api;

import com.drarivex.android.model.Finance;

import java.util.ArrayList;
import java.util.List;

public class OperateFinanceList {
	private List<Finance> updateList;
	private List<Finance> createList;
	public OperateFinanceList() {
		setUpdateList(new ArrayList<Finance>());
		setCreateList(new ArrayList<Finance>());
	}
	
	public List<Finance> getUpdateList() {
		return updateList;
	}

	public void setUpdateList(List<Finance> updateList) {
		// Replaces the list reference; addUpdateList then appends to whatever list was passed, so
		// null makes it throw.
		this.updateList = updateList;
	}
	
	public void addUpdateList(Finance update){
		this.updateList.add(update);
	}

	public List<Finance> getCreateList() {
		return createList;
	}

	public void setCreateList(List<Finance> createList) {
		this.createList = createList;
	}
	
	public void addCreateList(Finance create) {
		this.createList.add(create);
	}
	
	public boolean isEmpty(){
		// True only when both lists are empty; size adds the two counts, so 2 creates and 3
		// updates give 5.
		return (this.createList.size() == 0 && this.updateList.size() == 0);
	}
	
	public int size(){
		return this.createList.size() + this.updateList.size();
	}
}
