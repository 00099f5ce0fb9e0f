/*
 * Room row for one image path of an animal, keyed by the local livestock id and read in createdAt
 * order.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_livestock_photos")
public class OfflineLivestockPhoto {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int livestockId;
    public String photoType;
    public String imagePath;
    public long createdAt;
}
