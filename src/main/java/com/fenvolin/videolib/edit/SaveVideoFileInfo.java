/*
 * Mutable holder pairing a saved video's file and name with its directory and folder name.
 */
package com.fenvolin.videolib.edit;

import java.io.File;

public class SaveVideoFileInfo {
    public File mFile=null ;
    public String mFileName=null;
    public File mDirectory=null;
    public String mFolderName=null;
}
