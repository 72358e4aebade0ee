/*
 * Walks a directory tree and records, for each directory reached, the names of its plain files.
 * walk lists a directory's entries, stores its path against its file names, and recurses into each
 * subdirectory. Hidden entries are skipped at every level unless processHidden was set. The map is
 * kept across calls, so walking again adds or overwrites entries.
 */
package com.pridefen.uem.encryption.executors;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

public class FileWalker {

	private boolean processHidden = false;
	
	private static IOFileFilter filter = FileFileFilter.FILE;
	private FilenameFilter smartFilter = new FilenameFilter(){
		public boolean accept(File dir, String name) {
			File f = new File(dir, name);
			if(f.isDirectory()){return false;}
			if(f.isHidden() && processHidden == false){return false;}
			return true;
		}
	};
	private FilenameFilter commonFilter = new FilenameFilter(){
		public boolean accept(File dir, String name) {
			File f = new File(dir, name);
			if(f.isHidden() && processHidden == false){return false;}
			return true;
		}
	};
	
	private IOFileFilter smartCommonFilter = new IOFileFilter(){

		@Override
		public boolean accept(File file) {
			if(file.isHidden() && processHidden == false){return false;}
			return true;
		}

		@Override
		public boolean accept(File file, String name) {
			
			if(file.isHidden() && processHidden == false){return false;}
			return true;
		}
		
	};
	private Map<String, String[]> map = new HashMap<String, String[]>();
	
	public FileWalker()
	{}
	
	public FileWalker(boolean isProcessHidden)
	{
		processHidden = isProcessHidden;
	}
	
	public void walk( String path ) {

        File root = new File( path );
        
        String[] fList = root.list(commonFilter);
        
        // list returns null when the path is not a directory or cannot be read, so such a path
        // adds no entry.
        if(fList == null) return;
        map.put(path, root.list(smartFilter));

        for ( String name : fList) {
            File f = new File( path, name );
            if ( f.isDirectory() ) {
            	// For /a holding x.txt and sub/y.txt, the map ends as /a to [x.txt] and /a/sub to
            	// [y.txt]. The recursive call stores this same key again.
            	map.put(f.getPath(), f.list(smartFilter));
                walk( f.getPath() );
            }
        }

    }
	
	public Map<String, String[]> getMap(){
		return map;
	}
	
}
