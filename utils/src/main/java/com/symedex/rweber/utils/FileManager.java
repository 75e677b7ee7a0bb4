/*
 * Base for iterators over a file's records: the constructor calls the subclass's readFile(), keeps
 * the returned list and iterates over it. If readFile throws, fileReady becomes false and the list
 * and iterator stay null. hasNext, next and remove all go to that iterator.
 */
package com.symedex.rweber.utils;

import java.util.Iterator;
import java.util.List;

public abstract class FileManager  implements Iterator{
    protected String fileName = null;
    protected List fileList = null;
    protected Iterator fileIter = null;
    private boolean fileReady = true;

    public FileManager(String fileName) {
        this.fileName = fileName;

        try {
            //read in all the data
            fileList = readFile();
            fileIter = fileList.iterator();
        } catch (Exception e) {
            // A null list from readFile also ends up here, because iterator() then throws.
            fileReady = false;
        }
    }

    public boolean hasNext() {
        return fileIter.hasNext();
    }

    public boolean fileReady() {
        return fileReady;
    }

    public Object next() {
        return fileIter.next();
    }

    public void remove() {
        fileIter.remove();
    }

    public List getList() {
        return fileList;
    }

    protected abstract List readFile() throws Exception;
}
