package com.melrolia.filemanager.dao;

import android.content.ContentResolver;

/**
 * Loads an object of type E for a given id.
 */
public interface Loadable<E> {
    /**
     * Load E object by given id
     *
     * @param cr
     * @param id
     *            id of the item to load
     * @return
     *            result E object
     */
    public E load(ContentResolver cr, long id);

}
