package org.welvovan.mangawatchman.items;

import java.io.File;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.yandexdisk.WebDavFile;
import org.welvovan.dropbox.DropFile;
import org.welvovan.googledrive.DriveFile;
import org.welvovan.mangawatchman.parser.GoogleDriveParser;

/**
 * Wraps one of File, DropFile, WebDavFile or DriveFile behind one set of getters. Each constructor
 * fills one field, and each getter uses the first non-null source, checked in the order local,
 * DropFile, DriveFile, WebDavFile. If the wrapped object is null, the getters fall back to "", 0,
 * false or null.
 */
public class WrapFile {

	private File file;
	public WrapFile(File file){
		this.file = file;
	}
	
	private DropFile dbFile;
	public WrapFile(DropFile file){
		this.dbFile = file;
	}

	private WebDavFile wdFile;
	public WrapFile(WebDavFile file){
		this.wdFile = file;
	}
	
	private DriveFile gdFile;
	public WrapFile(DriveFile file){
		this.gdFile = file;
	}
	
	/**
	 * A name set here overrides only getName, not getFileName or getFileLink.
	 */
	private String name;
	public void setName(String name){
		this.name = name;
	}
	public String getName(){
		return name != null ? name : file != null ? file.getName() : dbFile != null ? dbFile.name : gdFile != null ? gdFile.title : wdFile != null ? wdFile.name : "";
	}
	
	public String getFileLink(){
		// Differs from getFileName only for DriveFile. There the link is built from the id and
		// title through GoogleDriveParser.makeLink, while the name is just the title.
		return file != null ?  file.getAbsolutePath() : dbFile != null ? dbFile.path : gdFile != null ? GoogleDriveParser.makeLink(gdFile.id, gdFile.title) : wdFile != null ? wdFile.path : "";
	}
	
	public String getFileName(){
		return file != null ?  file.getAbsolutePath() : dbFile != null ? dbFile.path : gdFile != null ? gdFile.title : wdFile != null ? wdFile.path : "";
	}
	
	public String mimeType(){
		// A local file reports its extension, while the other sources report their stored type.
		return file != null ? GlobalFilesUtils.getFileExt(file.getName()) : dbFile != null ? dbFile.mimeType : gdFile != null ? gdFile.mimeType : wdFile != null ? wdFile.contentType : null;
	}
	
	public long getSize(){
		return file != null ? file.length() : dbFile != null ? dbFile.bytes : gdFile != null ? gdFile.fileSize : wdFile != null ? wdFile.fileLength : 0L;
	}
	
	public boolean isDir(){
		return file != null ? file.isDirectory() : dbFile != null ? dbFile.isDir : gdFile != null ? gdFile.isFolder() : wdFile != null ? wdFile.isDir : false;
	}
	
	public String getParent(){
		String res = null;
		if(file != null){
			res = file.getParent();
		} else if(dbFile != null){
			// A DropFile at its root or at "/" yields null, so callers can stop climbing. A
			// DriveFile gives its first parent's id, or null if it has no parents. With no source
			// at all, the result is "" rather than null.
			if(!dbFile.root.equals(dbFile.path) && !"/".equals(dbFile.path))
				res = dbFile.getParent();
			else res = null;
		}else if(gdFile != null){
			if(gdFile.parents.size() > 0) 
				res = gdFile.parents.get(0).id;
			else res = null;
		} else res = wdFile != null ? wdFile.getParentPath() : "";
		
		return res;
	}
	
	public Object getObject(){
		// Returns the wrapped object so that callers can cast it back to its own type.
		return file != null ? file : dbFile != null ? dbFile :gdFile != null ? gdFile : wdFile != null ? wdFile : null; 
	}
	
	@Override
	public String toString(){
		return getName();
	}
}
