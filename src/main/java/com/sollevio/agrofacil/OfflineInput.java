/*
 * Room row for one input item a user recorded; id is generated, serverId defaults to 0, and
 * createdAt orders reads newest first.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_inputs")
public class OfflineInput {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int userId;
    public int serverId = 0;
    public String itemName;
    public double quantity;
    public String unit;
    public String purpose;
    public long createdAt;
}
