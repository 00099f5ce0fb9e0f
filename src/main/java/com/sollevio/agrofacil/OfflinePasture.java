/*
 * Room row for a pasture that belongs to a property, held as both local propertyId and
 * propertyServerId, with no userId of its own.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_pastures")
public class OfflinePasture {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int propertyId;
    public int propertyServerId;
    public int serverId = 0; // ID en servidor cuando se sincroniza
    public String name;
    public int capacityAnimals;
    public double areaHectares;
    public String status;
}
