/*
 * Defines the single-table Room database of shipment records and hands out one shared instance per
 * process. The instance is built lazily with double-checked locking on the volatile field, so
 * concurrent first callers create only one. String lists such as photo paths and hashes pass
 * through the JSON converters.
 */
package com.example.scanpack.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.google.gson.Gson

@Database(entities = [ShipmentRecord::class], version = 1, exportSchema = false)
@TypeConverters(AppDatabase.Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun shipmentDao(): ShipmentDao

    /** Keeps a string list in one column as a JSON array, in order. */
    class Converters {
        @TypeConverter
        fun fromList(list: List<String>): String = Gson().toJson(list)

        @TypeConverter
        fun toList(json: String): List<String> = Gson().fromJson(json, Array<String>::class.java).toList()
    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "scanpack.db")
                .build().also { instance = it }
        }
    }
}
