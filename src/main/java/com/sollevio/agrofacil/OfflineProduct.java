/*
 * Room row for a product a user lists; id is generated, serverId defaults to 0, and reads are
 * ordered by id because the row has no createdAt.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_products")
public class OfflineProduct {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int userId;
    public int serverId = 0;
    public String name;
    public String category;
    public String subcategory;
    public String description;
    public double price;
    public String unit;
    public int stock;
    public int deliveryAvailable;
    public String image;
}
