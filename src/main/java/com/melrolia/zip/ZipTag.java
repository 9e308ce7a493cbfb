/*
 * Value object for one zip entry or synthesized directory: name, path, directory flag and UTF-8
 * name flag, with equals comparing all four.
 */
package com.melrolia.zip;

import java.io.File;

import net.lingala.zip4j.model.FileHeader;

public class ZipTag {
    private String name;
    private String path;
    private boolean isDir;
    private boolean isFileNameUTF8Encoded;

    /**
     * Package-private; ZipVfs.parse uses it to turn each zip4j header into a tag.
     */
    ZipTag(FileHeader _fileHeader){
        if(_fileHeader==null){
            throw new NullPointerException("");
        }
        // Passing the entry name through File drops a trailing separator, so a directory entry
        // docs/ gets path docs and name docs, matching the tags ZipVfs synthesizes.
        File f = new File(_fileHeader.getFileName());
        name = f.getName();
        path = f.getPath();
        isDir = _fileHeader.isDirectory();
        isFileNameUTF8Encoded = _fileHeader.isFileNameUTF8Encoded();
    }

    public ZipTag(String _name, String _path,boolean _isDir){
        this(_name,_path,_isDir,false);
    }

    /**
     * A null or empty name, or a null path, is rejected with NullPointerException.
     */
    public ZipTag(String _name,String _path,boolean _isDir,boolean _isUtf8){
        if(_name==null||_name.isEmpty()){
            throw new NullPointerException("");
        }
        if(_path==null||_name.isEmpty()){
            throw new NullPointerException("");
        }
        name = _name;
        path = _path;
        isDir = _isDir;
        isFileNameUTF8Encoded = _isUtf8;
    }

    public String getName(){
        return name;
    }

    public String getPath(){
        return path;
    }

    public boolean isDir(){
        return isDir;
    }

    public boolean isFileNameUTF8Encoded(){
        return isFileNameUTF8Encoded;
    }

    @Override
    public boolean equals(Object o){
        if(o == null){
            return false;
        }
        if(this == o){
            return true;
        }
        // Callers must pass a ZipTag; any other type makes this cast throw ClassCastException.
        ZipTag tmp = (ZipTag) o;
        if(name.equals(tmp.getName())&&
                path.equals(tmp.getPath())&&
                isDir==tmp.isDir()&&
                isFileNameUTF8Encoded==tmp.isFileNameUTF8Encoded()){
            return true;
        }else{
            return false;
        }
    }
}
