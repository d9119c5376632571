/*
 * Holds a status code and the picture entries returned for one album category.
 */
package com.fc.share.data.model;

import java.util.List;

public class ModelWebShareCateListData {
    public int status;
    public List<ModelWebShareAlbumsCateData.AlbumsPicItem> list;
}
