package com.melrolia.cloudagent;

/**
 * One constant per kind of cloud agent response; the NEW_ entries are separate kinds from the
 * plain list and create-folder ones.
 */
public enum CloudAgentResponseType {
    //file manager, user info 
    RES_TYPE_USERINFO,
    
    //file manager,list files
    RES_TYPE_LISTFILES,
    
    //file manager,open a file
    RES_TYPE_OPENFILE,
    
    //downloaded
    RES_TYPE_DOWNLOADED,
    
    //uploaded
    RES_TYPE_UPLOADED,
    
    //file manager,new folder
    RES_TYPE_CREATEFOLDER,
    
    //file manager,rename folder
    RES_TYPE_RENAME,
    
    RES_TYPE_DELETE,
    
    RES_TYPE_THUMBNAILPATH,
    
    RES_TYPE_DOWNLOADPROGRESS,
    
    RES_TYPE_UPLOADPROGRESS,
    
    RES_TYPE_DOWNLOADCANCEL,
    
    RES_TYPE_UPLOADCANCEL,
    
    RES_TYPE_SHARELINK,
    
    RES_TYPE_QUOTA,
    
    RES_TYPE_LOGOUT,
    
    RES_TYPE_MOVEFILE,
    
    NEW_RES_TYPE_LISTFILES,
    
    NEW_RES_TYPE_CREATEFOLDER,
}
