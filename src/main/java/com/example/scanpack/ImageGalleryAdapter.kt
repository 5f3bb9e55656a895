/*
 * Binds gallery photos to rows that each show a downsampled thumbnail and report taps, delete taps
 * and the start of a drag to the owning screen through three callbacks. Callbacks receive the
 * holder's current adapter position rather than the position bound, so they stay correct after
 * moves. updateItems swaps in a new list and lets DiffUtil work out the changes.
 */
package com.example.scanpack

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/** The main screen's photo strip: thumbnail, delete button and drag handle per photo. */
class ImageGalleryAdapter(
    private var items: List<GalleryItem>,
    private val onDeleteClick: (Int) -> Unit,
    private val onPhotoClick: (Int) -> Unit,
    private val onDragStart: (RecyclerView.ViewHolder) -> Unit
) : RecyclerView.Adapter<ImageGalleryAdapter.PhotoHolder>() {

    class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageThumb: ImageView = view.findViewById(R.id.imageThumb)!!
        val buttonDelete: View = view.findViewById(R.id.buttonDelete)!!
        val buttonDrag: View = view.findViewById(R.id.buttonDrag)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PhotoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_image, parent, false))

    override fun getItemCount() = items.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        holder.imageThumb.setImageBitmap(loadThumbnail(items[position].path))
        holder.imageThumb.setOnClickListener { holder.atPosition(onPhotoClick) }
        holder.buttonDelete.setOnClickListener { holder.atPosition(onDeleteClick) }
        holder.buttonDrag.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onDragStart(holder)
            false
        }
    }

    private fun RecyclerView.ViewHolder.atPosition(action: (Int) -> Unit) {
        // NO_POSITION comes up while the row is being removed or the adapter is mid-update; a tap
        // then is ignored.
        if (bindingAdapterPosition != RecyclerView.NO_POSITION) action(bindingAdapterPosition)
    }

    /** Replaces the list; moves come out as item moves, so a drag in progress goes on. */
    fun updateItems(newItems: List<GalleryItem>) {
        val old = items
        items = newItems
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newItems.size
            // The same path means the same photo. Contents compare all three fields, so a changed
            // timestamp or hash rebinds the row.
            override fun areItemsTheSame(o: Int, n: Int) = old[o].path == newItems[n].path
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == newItems[n]
        }).dispatchUpdatesTo(this)
    }
}

/** A downscaled bitmap of the photo file, or null when it can't be read. */
fun loadThumbnail(path: String): Bitmap? =
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 8 })
