/*
 * Wraps a count of items to import, where 0 means none and Integer.MAX_VALUE means all. Because
 * the constructor is private, the three factory methods are the only way to build one.
 */
package com.gallavio.client.source.scanner;

public class NumberOfItemToImport {

	public static final int ALL_ITEMS = 0x7fffffff;
	public static final int NO_ITEMS = 0x0;
	
	private int numberOfItemsToImport;
	
	private NumberOfItemToImport(int numberOfItemsToImport) {
		this.numberOfItemsToImport = numberOfItemsToImport;
	}
	
	public static NumberOfItemToImport createInstanceForAllItems() {
		return new NumberOfItemToImport(ALL_ITEMS);
	}
	
	/**
	 * There is no range check, so passing 0 or Integer.MAX_VALUE gives an instance that matches
	 * the none or all instance.
	 */
	public static NumberOfItemToImport createInstanceForNumberOfItems(int numberOfItemToImport) {
		return new NumberOfItemToImport(numberOfItemToImport);
	}
	
	public static NumberOfItemToImport createInstanceForNoItems() {
		return new NumberOfItemToImport(NO_ITEMS);
	}
	
	public boolean isAllItemToImport(){
		return numberOfItemsToImport == ALL_ITEMS;
	}
	
	public boolean isNoItemToImport() {
		return numberOfItemsToImport == NO_ITEMS;
	}
	
	public int getNumberOfItemToImport() {
		return numberOfItemsToImport;
	}
	
	@Override
	public String toString(){
		// Example: a count of 5 prints "5 items".
		return isAllItemToImport() ? "all items" : 
				isNoItemToImport() ? "no items" : 
				String.format("%s items", String.valueOf(numberOfItemsToImport));
	}
}
