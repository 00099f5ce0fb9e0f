/*
 * Room row for a user's property; latitude and longitude are boxed Doubles, so missing coordinates
 * are stored as null rather than 0.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_properties")
public class OfflineProperty {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int userId;
    public int serverId = 0;
    public String name;
    public double areaHectares;
    public String department;
    public String municipality;
    public String community;
    public Double latitude;
    public Double longitude;
    public String image;
}
