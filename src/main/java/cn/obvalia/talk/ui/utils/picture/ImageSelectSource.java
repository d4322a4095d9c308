/*
 * Declares three constants with no fields or behavior of their own.
 */
package cn.obvalia.talk.ui.utils.picture;

public enum ImageSelectSource {
    kMessageImageSelected,
    kPhotoAlbumAddImageSelected,
    kInnerPhotoSelected
}
