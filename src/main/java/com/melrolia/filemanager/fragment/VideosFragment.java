/*
 * Declares a Fragment subclass whose body is empty, adding no behavior.
 */
package com.melrolia.filemanager.fragment;

import android.app.Fragment;

public class VideosFragment extends Fragment {
}
