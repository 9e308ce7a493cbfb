/*
 * Reads an archive's entry headers once through zip4j into an in-memory list and answers directory
 * queries from those paths alone, without reopening the archive. Directories with no entry of
 * their own are synthesized by walking each path's java.io.File parents, marked as directories
 * with the UTF-8 flag false. list returns direct children, getAllSubFile deeper descendants and
 * listRoot the top level, each removing duplicates with ZipTag.equals. Paths have no trailing
 * separator, so callers pass docs rather than docs/.
 */
package com.melrolia.zip;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * a class wrapping zip4j's ZipFile to create a virtual file system
 */
public class ZipVfs{

    private static final boolean DEBUG = true ;
    /**
     * ZipTag list contains all file and directory in that zip file
     */
    private final List<ZipTag> zipTagList;

    private boolean isEncrypted;

    /**
     * Construct a ZipVfs from a zip file ,if the file format is bad or not a zip file, it will throw IOException
     * @param _zipFile a zip file
     * @throws IOException thrown when _zipFile is bad format or file doesn't exist
     */
    public ZipVfs(File _zipFile) throws IOException{
        if(_zipFile==null){
            throw new NullPointerException("");
        }
        // Missing or unreadable files become IOException before zip4j is touched; a ZipException
        // from opening or parsing is also turned into IOException.
        if(!_zipFile.exists()||!_zipFile.canRead()){
            throw new IOException("file not exist or can't be read");
        }
        try {
            ZipFile zipFile = new ZipFile(_zipFile);
            isEncrypted = zipFile.isEncrypted();
            zipTagList = parse(zipFile);
        } catch (ZipException e) {
            e.printStackTrace();
            throw new IOException("bad format zip file");
        }
    }

    /**
     * parse a ZipFile to get all ZipTag(a file/directory) in that zip file
     * @param _zipFile a zip file
     * @return a list to store all ZipTag
     * @throws ZipException if a zip file is bad format
     */
    public List<ZipTag> parse(ZipFile _zipFile) throws ZipException{
        List<ZipTag> zipTags = new LinkedList<ZipTag>();
        List<FileHeader> fileHeadersList = _zipFile.getFileHeaders();

        // A null header list counts as a bad archive, and so does any null header, which aborts
        // the whole parse.
        if(fileHeadersList==null){
            throw new ZipException("no zip entries");
        }

        for(FileHeader fileHeader : fileHeadersList){
            if(fileHeader==null){
                throw new ZipException("zip entry is null");
            }
            zipTags.add(new ZipTag(fileHeader));
        }
        return zipTags;
    }

    /**
     * test if the zip file is password protected
     * @return if this zip is password protected
     */
    public boolean isEncrypted(){
        return isEncrypted;
    }

    /**
     * list all sub file/directory of _path
     * @param _path a given parent path(ZipTag's path)
     * @return a list storing ZipTag which is direct sub file/directory of _path
     * @throws NullPointerException if _path is null
     */
    public List<ZipTag> list(String _path){
        if(_path==null){
            throw new NullPointerException("");
        }
        List<ZipTag> l = new LinkedList<ZipTag>();
        for(ZipTag i:zipTagList){
            // A plain prefix test, so docs also picks up docsold/x; the parent check below keeps
            // only real children.
            if(i.getPath().startsWith(_path)){
                l.add(i);
            }
        }
        List<ZipTag> pathList = new LinkedList<ZipTag>();
        for(ZipTag i:l){
            File f = new File(i.getPath());
            if(f.getPath().equals(_path)){
                continue;
            }
            int loop = 0;

            while(f!=null){
                File tmp = f;
                f = f.getParentFile();
                // With _path docs and entry docs/sub/a.txt, the first step has parent docs/sub and
                // is skipped, and the second has parent docs and adds sub. An empty _path matches
                // nothing here because top-level paths have no parent File; listRoot covers that
                // level.
                if(f!=null&&f.getPath().equals(_path)){
                    // At loop 0 tmp is the entry itself and keeps its header's directory flag; at
                    // any later step it is an ancestor and so must be a directory.
                    ZipTag z = new ZipTag(tmp.getName(), tmp.getPath(), loop>0?true:i.isDir());
                    if(!pathList.contains(z)){
                        pathList.add(z);
                    }
                }
                loop++;
            }
        }
        return pathList;
    }

    /**
     * return a list which contain all sub file and directory in _path
     * @param _path a parent path ,if "" is the root directory of this zip file
     * @return a list include all sub file/directory in _path,the list maybe empty but never null
     */
    public List<ZipTag> getAllSubFile(String _path){
        if(_path == null){
            throw new NullPointerException("");
        }

        List<ZipTag> l = new LinkedList<ZipTag>();
        for(ZipTag i:zipTagList){
            if(_path.length()==0||i.getPath().startsWith(_path+"/")){
                l.add(i);
            }
        }
        List<ZipTag> pathList = new LinkedList<ZipTag>();
        for(ZipTag i:l){
            File f = new File(i.getPath());
            if(f.getPath().equals(_path)){
                continue;
            }
            int loop = 0;

            while(f!=null&&!f.getPath().equals(_path)){
                Log.d("zipdev","getting");
                File tmp = f;
                f = f.getParentFile();
                // Unlike list, every step below _path is added, not just those directly under
                // _path. For _path docs and entry docs/sub/a.txt this adds docs/sub/a.txt and
                // docs/sub, and the walk stops at docs itself.
                ZipTag z = new ZipTag(tmp.getName(), tmp.getPath(), loop>0?true:i.isDir());
                if(!pathList.contains(z)){
                    pathList.add(z);
                }
                loop++;
            }
        }
        return pathList;
    }

    /**
     * use to get the root directory structure,which may not exist a zip entry
     * @return a list include all top level <directory or file>
     */
    public List<ZipTag> listRoot(){
        List<ZipTag> rootList = new LinkedList<ZipTag>();
        for(ZipTag i:zipTagList){
            ZipTag z;
            String path = i.getPath();
            if(isSub(path)){
                File top = getTopFile(path);
                z = new ZipTag(top.getName(), top.getPath(), true);
            }else{
                z = new ZipTag(i.getName(), i.getPath(), i.isDir());
            }
            if(!rootList.contains(z)){
                rootList.add(z);
            }
        }
        return rootList;
    }

    private File getTopFile(String _path) {
        File tmp = null;
        // Follows getParentFile until null and keeps the last non-null File, so a/b/c gives a.
        for(File f = new File(_path); f!=null; f=f.getParentFile()){
            tmp = f;
        }
        return tmp;
    }

    /**
     * test if a file or directory lies below the top level of a zip file
     * @param _path path of a file or directory
     * @return true if it has a parent directory, or return false
     */
    private boolean isSub(String _path){
        if(_path==null){
            throw new NullPointerException("");
        }
        File f = new File(_path);
        return !(f.getParentFile()==null);
    }

}
