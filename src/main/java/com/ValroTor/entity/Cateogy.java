/*
 * Holds one category's id, title and image data as a serializable value; the thumbnail url and
 * both image lists start empty rather than null.
 */
package com.ValroTor.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Cateogy implements Serializable {

    public int id;
    public String title;
    public boolean hasImage;
    public String thumb_url = "";
    public ArrayList<String> imageList = new ArrayList<String>();
    public ArrayList<String> thumbImageList = new ArrayList<String>();
    private static final long serialVersionUID = 1256119035853546265L;

}
