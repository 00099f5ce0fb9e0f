/*
 * Room row for an animal entry owned by userId, with a generated id and serverId defaulting to 0.
 * It links to a property and to a pasture by both local and server ids, each 0 when unset.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_livestock")
public class OfflineLivestock {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int userId;
    public int serverId = 0;
    public String species;
    public String breed;
    public String gender;
    public int ageYears;
    public int ageMonths;
    public double weightKg;
    public int quantity;
    public double price;
    public int negotiable;
    public int vaccinated;
    public String healthStatus;
    public String earringNumber;
    public String description;
    public String image;
    public String name;
    public int propertyId = 0;
    public int propertyServerId = 0;
    public int pastureId = 0;
    public int pastureServerId = 0;
}
