package com.gallavio.client.source.scanner;

/**
 * A plain mutable holder. Every flag defaults to false, and the first-scan import count defaults
 * to no items.
 */
public class MediaScannerOptions {
	
	//
	// Options used by the scanner
	//
	
	public boolean scanFromFileSystem = false; // Scan media on file system
	
	public boolean scanFromMediaProvider = false; // Scan media from the android provider
	
	public boolean fallbackToFileSystem = false; // If scanning from provider fails will fallback to filesystem
	
	public boolean excludeAllNewItems = false; // If true, then all new items are excluded
	
	public boolean checkMetadataIntegrity = false; // If true check metadata integrity

	public boolean checkExcludedMetadataIntegrity = false; // If true check excluded metadata integrity
	
	public NumberOfItemToImport numberOfImportsOnFirstScan = NumberOfItemToImport.createInstanceForNoItems(); 
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MediaScannerOptions [");
		builder.append("scanFromFileSystem=");
		builder.append(scanFromFileSystem);
		builder.append(",");
		builder.append("scanFromMediaProvider=");
		builder.append(scanFromMediaProvider);
		builder.append(",");
		builder.append("fallbackToFileSystem=");
		builder.append(fallbackToFileSystem);
		builder.append(",");
		builder.append("excludeAllNewItems=");
		builder.append(excludeAllNewItems);
		builder.append(",");
		builder.append("checkMetadataIntegrity=");
		builder.append(checkMetadataIntegrity);
		builder.append(",");
		builder.append("numberOfImportsOnFirstScan=");
		builder.append(numberOfImportsOnFirstScan.toString());
		builder.append(",");
		builder.append("checkExcludedMetadataIntegrity=");
		builder.append(checkExcludedMetadataIntegrity);
		builder.append("]");
		return builder.toString();
	}
}
