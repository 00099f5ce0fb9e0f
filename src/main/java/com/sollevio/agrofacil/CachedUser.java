/*
 * Room row for each account cached on the device; id is never generated, so callers supply a
 * server id, a seconds timestamp or -1.
 */
package com.sollevio.agrofacil;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "cached_users")
public class CachedUser {
    @PrimaryKey
    public int id;
    public String email;
    public String fullName;
    public String passwordHash;
    public String passwordPlain;
    public String phone;
    public String department;
    public String city;
    public String whatsapp;
    public String userType;
    public String role;
}
