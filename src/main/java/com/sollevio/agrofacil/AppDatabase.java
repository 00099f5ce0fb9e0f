/*
 * Gives the whole process one Room database over the listed offline entities, stored in the file
 * agrofacil_offline.db and reached through offlineDao. getInstance builds it on the first call,
 * and every later call returns that same object.
 */
package com.sollevio.agrofacil;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {
        CachedUser.class,
        OfflineProduct.class,
        OfflineLivestock.class,
        OfflineLivestockPhoto.class,
        OfflineCrop.class,
        OfflineProperty.class,
        OfflinePasture.class,
        OfflineInput.class,
        OfflineReminder.class,
        OfflineRecord.class
}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Volatile, so a thread that sees a non-null value also sees the fully built database.
    private static volatile AppDatabase instance;

    public abstract OfflineDao offlineDao();

    /** One database per process, shared by the plugin, the native screens and the sync. */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context is used so the database never holds on to the
                    // calling activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "agrofacil_offline.db").build();
                }
            }
        }
        return instance;
    }
}
