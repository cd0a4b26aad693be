package com.fenvedex;

/**
 * This interface enables using external metadata sources.
 */
public interface MetadataSource
{
    /**
     * Returns the contents of the metadata file at the requested path, or null
     * if that file does not exist.
     * @param relativePath a relative path, for example "com/mycomp/employee". 
     * These paths always use '/' as the directory separator.      
     * @return null if the resource file was not found. <br>
     *         A <code>String</code> containing the resource file contents.
     */  
    String findMetadata(String relativePath);
}
