/*
 * Room DAO over the offline tables: for each entity it offers an insert that replaces on
 * primary-key conflict, reads by owner, by server id or in full, and deletes by row or for the
 * whole table. For tables with a generated key, a row inserted with id 0 gets a new id, while a
 * row carrying an existing id overwrites that row. A block of UPDATE queries rewrites userId, one
 * table each, and updateCachedUserId changes a cached user's key, so local data can be moved from
 * one user id to another. Pastures are scoped by property id instead of by user, and photos are
 * scoped by livestock id.
 */
package com.sollevio.agrofacil;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OfflineDao {
    // Users
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(CachedUser user);

    /**
     * The email match is exact: SQLite's default comparison is case-sensitive, so addresses that
     * differ only in case are separate rows. It returns null when no row matches.
     */
    @Query("SELECT * FROM cached_users WHERE email = :email LIMIT 1")
    CachedUser getUserByEmail(String email);

    @Query("SELECT * FROM cached_users WHERE id = :id LIMIT 1")
    CachedUser getUserById(int id);

    @Query("SELECT * FROM cached_users")
    List<CachedUser> getAllUsers();

    // Crops
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCrop(OfflineCrop crop);

    @Query("SELECT * FROM offline_crops WHERE userId = :userId ORDER BY createdAt DESC")
    List<OfflineCrop> getCropsByUserId(int userId);

    @Query("SELECT * FROM offline_crops ORDER BY createdAt DESC")
    List<OfflineCrop> getAllCrops();

    /**
     * serverId defaults to 0, so passing 0 matches an arbitrary unsynced row; LIMIT 1 gives at
     * most one crop, or null.
     */
    @Query("SELECT * FROM offline_crops WHERE serverId = :serverId LIMIT 1")
    OfflineCrop getCropByServerId(int serverId);

    /**
     * Empties the table for every user, not just the active one.
     */
    @Query("DELETE FROM offline_crops")
    void deleteAllCrops();

    @Query("DELETE FROM offline_crops WHERE id = :id")
    void deleteCrop(int id);

    // Properties
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertProperty(OfflineProperty property);

    /**
     * Ordered by descending generated id, so the most recently inserted properties come first.
     */
    @Query("SELECT * FROM offline_properties WHERE userId = :userId ORDER BY id DESC")
    List<OfflineProperty> getPropertiesByUserId(int userId);

    @Query("SELECT * FROM offline_properties WHERE serverId = :serverId LIMIT 1")
    OfflineProperty getPropertyByServerId(int serverId);

    @Query("SELECT * FROM offline_properties ORDER BY id DESC")
    List<OfflineProperty> getAllProperties();

    @Query("DELETE FROM offline_properties")
    void deleteAllProperties();

    @Query("DELETE FROM offline_properties WHERE id = :id")
    void deletePropertyById(int id);

    /**
     * Moves all properties from oldUserId to newUserId; it does nothing when no row has oldUserId.
     */
    @Query("UPDATE offline_properties SET userId = :newUserId WHERE userId = :oldUserId")
    void updatePropertyUserId(int oldUserId, int newUserId);

    // Livestock
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLivestock(OfflineLivestock animal);

    @Query("SELECT * FROM offline_livestock WHERE userId = :userId ORDER BY id DESC")
    List<OfflineLivestock> getLivestockByUserId(int userId);

    @Query("SELECT * FROM offline_livestock ORDER BY id DESC")
    List<OfflineLivestock> getAllLivestock();

    @Query("SELECT * FROM offline_livestock WHERE serverId = :serverId LIMIT 1")
    OfflineLivestock getLivestockByServerId(int serverId);

    @Query("DELETE FROM offline_livestock")
    void deleteAllLivestock();

    @Query("DELETE FROM offline_livestock WHERE id = :id")
    void deleteLivestock(int id);

    // Products
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertProduct(OfflineProduct product);

    @Query("SELECT * FROM offline_products WHERE userId = :userId ORDER BY id DESC")
    List<OfflineProduct> getProductsByUserId(int userId);

    @Query("SELECT * FROM offline_products ORDER BY id DESC")
    List<OfflineProduct> getAllProducts();

    @Query("SELECT * FROM offline_products WHERE serverId = :serverId LIMIT 1")
    OfflineProduct getProductByServerId(int serverId);

    @Query("DELETE FROM offline_products")
    void deleteAllProducts();

    @Query("DELETE FROM offline_products WHERE id = :id")
    void deleteProduct(int id);

    // Inputs
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertInput(OfflineInput input);

    @Query("SELECT * FROM offline_inputs WHERE userId = :userId ORDER BY createdAt DESC")
    List<OfflineInput> getInputsByUserId(int userId);

    @Query("SELECT * FROM offline_inputs ORDER BY createdAt DESC")
    List<OfflineInput> getAllInputs();

    @Query("SELECT * FROM offline_inputs WHERE serverId = :serverId LIMIT 1")
    OfflineInput getInputByServerId(int serverId);

    @Query("DELETE FROM offline_inputs")
    void deleteAllInputs();

    @Query("DELETE FROM offline_inputs WHERE id = :id")
    void deleteInput(int id);

    // Pastures
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPasture(OfflinePasture pasture);

    /**
     * Pastures have no userId; they are reached through the local property id, or through
     * propertyServerId for pastures linked to a synced property.
     */
    @Query("SELECT * FROM offline_pastures WHERE propertyId = :propertyId ORDER BY id DESC")
    List<OfflinePasture> getPasturesByPropertyId(int propertyId);

    @Query("SELECT * FROM offline_pastures WHERE propertyServerId = :propertyServerId ORDER BY id DESC")
    List<OfflinePasture> getPasturesByPropertyServerId(int propertyServerId);

    @Query("SELECT * FROM offline_pastures ORDER BY id DESC")
    List<OfflinePasture> getAllPastures();

    @Query("SELECT * FROM offline_pastures WHERE serverId = :serverId LIMIT 1")
    OfflinePasture getPastureByServerId(int serverId);

    @Query("DELETE FROM offline_pastures")
    void deleteAllPastures();

    @Query("DELETE FROM offline_pastures WHERE id = :id")
    void deletePasture(int id);

    // Livestock Photos
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLivestockPhoto(OfflineLivestockPhoto photo);

    /**
     * Ascending createdAt, so an animal's photos come back earliest first.
     */
    @Query("SELECT * FROM offline_livestock_photos WHERE livestockId = :livestockId ORDER BY createdAt ASC")
    List<OfflineLivestockPhoto> getPhotosForLivestock(int livestockId);

    @Query("SELECT * FROM offline_livestock_photos ORDER BY createdAt ASC")
    List<OfflineLivestockPhoto> getAllLivestockPhotos();

    /**
     * No foreign key links photos to livestock, so deleting an animal with deleteLivestock leaves
     * its photos in place unless this is also called.
     */
    @Query("DELETE FROM offline_livestock_photos WHERE livestockId = :livestockId")
    void deletePhotosForLivestock(int livestockId);

    @Query("DELETE FROM offline_livestock_photos")
    void deleteAllLivestockPhotos();

    @Query("DELETE FROM offline_livestock_photos WHERE id = :id")
    void deleteLivestockPhoto(int id);

    // Offline Records (pending sync)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOfflineRecord(OfflineRecord record);

    /**
     * Oldest first, so pending records can be replayed in the order they were queued.
     */
    @Query("SELECT * FROM offline_records ORDER BY createdAt ASC")
    List<OfflineRecord> getAllOfflineRecords();

    // The record queued when an entity was created carries the entity's own createdAt
    @Query("SELECT * FROM offline_records WHERE entityType = :entityType AND createdAt = :createdAt LIMIT 1")
    OfflineRecord getOfflineRecord(String entityType, long createdAt);

    @Query("DELETE FROM offline_records WHERE id = :id")
    void deleteOfflineRecord(int id);

    @Query("DELETE FROM offline_records")
    void deleteAllOfflineRecords();

    // Update userId in all offline records (when local ID is replaced with server ID)
    @Query("UPDATE offline_records SET userId = :newUserId WHERE userId = :oldUserId")
    void updateRecordUserId(int oldUserId, int newUserId);

    /**
     * Each of these userId updates touches only its own table, so moving a user's data means
     * calling every one that applies, including the property and reminder variants.
     */
    @Query("UPDATE offline_crops SET userId = :newUserId WHERE userId = :oldUserId")
    void updateCropUserId(int oldUserId, int newUserId);

    @Query("UPDATE offline_livestock SET userId = :newUserId WHERE userId = :oldUserId")
    void updateLivestockUserId(int oldUserId, int newUserId);

    @Query("UPDATE offline_inputs SET userId = :newUserId WHERE userId = :oldUserId")
    void updateInputUserId(int oldUserId, int newUserId);

    @Query("UPDATE offline_products SET userId = :newUserId WHERE userId = :oldUserId")
    void updateProductUserId(int oldUserId, int newUserId);

    /**
     * Changes the primary key in place; SQLite rejects the update with a constraint error if a row
     * with newId already exists.
     */
    @Query("UPDATE cached_users SET id = :newId WHERE id = :oldId")
    void updateCachedUserId(int oldId, int newId);

    // Remove a user from cache (used when fixing wrong ID)
    @Query("DELETE FROM cached_users WHERE id = :userId")
    void deleteUserById(int userId);

    // Reminders (Recordatorios)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertReminder(OfflineReminder reminder);

    @Query("SELECT * FROM offline_reminders WHERE userId = :userId ORDER BY createdAt DESC")
    List<OfflineReminder> getRemindersByUserId(int userId);

    @Query("SELECT * FROM offline_reminders WHERE serverId = :serverId LIMIT 1")
    OfflineReminder getReminderByServerId(int serverId);

    @Query("SELECT * FROM offline_reminders ORDER BY createdAt DESC")
    List<OfflineReminder> getAllReminders();

    @Query("DELETE FROM offline_reminders")
    void deleteAllReminders();

    @Query("DELETE FROM offline_reminders WHERE id = :id")
    void deleteReminder(int id);

    @Query("UPDATE offline_reminders SET userId = :newUserId WHERE userId = :oldUserId")
    void updateReminderUserId(int oldUserId, int newUserId);
}
