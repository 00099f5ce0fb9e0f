/*
 * Room queue row that holds one entity's data as a JSON string, tagged with entityType, its userId
 * and createdAt.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_records")
public class OfflineRecord {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int userId;
    public String entityType;
    public String jsonData;
    public long createdAt;
}
