/*
 * Plain holder for one remote file's metadata, filled in by FileListLoader.
 */
package app.sync;

import java.util.Date;

public class FileEntry {
	public String guid;
	public String fileName;
	public Date createdTime;
	public Date modifiedTime;
	public long fileSize;
}
