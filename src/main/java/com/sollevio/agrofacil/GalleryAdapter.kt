/*
 * Shows offline livestock photos as a grid or list of thumbnails, each decoded from its image file
 * on disk. The adapter holds the photo list and replaces it whole through updateData, and a tap on
 * a row passes that row's photo to the callback given at construction.
 */
package com.sollevio.agrofacil

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class GalleryAdapter(
    private var photos: List<OfflineLivestockPhoto>,
    private val onItemClick: (OfflineLivestockPhoto) -> Unit
) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivGalleryThumb: ImageView = view.findViewById(R.id.ivGalleryThumb)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_gallery_photo, parent, false)
        return ViewHolder(view)
    }

    /**
     * Thumbnails are decoded at full size from the stored path. When the file is missing, the
     * stock gallery icon is set, so a recycled view never keeps the previous row's picture.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val photo = photos[position]
        val file = File(photo.imagePath)
        if (file.exists()) {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            holder.ivGalleryThumb.setImageBitmap(bitmap)
        } else {
            holder.ivGalleryThumb.setImageResource(android.R.drawable.ic_menu_gallery)
        }
        holder.itemView.setOnClickListener {
            onItemClick(photo)
        }
    }

    override fun getItemCount(): Int = photos.size

    /**
     * notifyDataSetChanged tells the list that any row may have changed, so every visible row is
     * bound again.
     */
    fun updateData(newPhotos: List<OfflineLivestockPhoto>) {
        photos = newPhotos
        notifyDataSetChanged()
    }
}
