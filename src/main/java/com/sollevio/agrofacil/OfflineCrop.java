/*
 * Room row for one crop owned by userId; id is generated when it is 0, serverId and the property
 * links default to 0, and createdAt orders the DAO's crop reads newest first.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_crops")
public class OfflineCrop {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int userId;
    /**
     * Stays 0 until a server id is stored, so getCropByServerId(0) can match any crop that has
     * none.
     */
    public int serverId = 0;
    public String name;
    public String cropType;
    public String variety;
    public double areaHectares;
    public String plantedAt;
    public String estimatedHarvestAt;
    public String growthStatus;
    public String healthStatus;
    public String soilType;
    public int isIrrigated = 0;
    public String lastIrrigatedAt;
    public int isForSale;
    public double price;
    public String unit;
    public String description;
    public String grazingAnimals;
    public int acceptsBarter;
    public String image;
    public int propertyId = 0;
    public int propertyServerId = 0;
    public long createdAt;
}
