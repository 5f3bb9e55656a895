package com.example.scanpack

/** A photo in the main screen's gallery: its file, the time it was taken and its SHA-256. */
data class GalleryItem(val path: String, val timestamp: Long, val hash: String?)
