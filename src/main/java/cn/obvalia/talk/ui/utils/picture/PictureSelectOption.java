package cn.obvalia.talk.ui.utils.picture;

import java.io.Serializable;

/**
 * What SelectLocalPicturesActivity offers and how it hands back the pick. Passed in the
 * "option" extra.
 */
public class PictureSelectOption implements Serializable {

    /**
     * Where the pick goes: kDefault returns it with setResult("pics"); the others post it on the
     * event bus as the matching ImageSelectSource.
     */
    public enum PickerScene {
        kDefault,
        kChatImage,
        kPhotoAlbumImage,
        kInnerPhoto
    }

    // At most this many items can be picked.
    public int maxCount = 9;
    // Pictures (with the camera cell) when true, videos when false.
    public boolean isPicture = true;
    public PickerScene scene = PickerScene.kDefault;
    // The white board cell after the camera cell; offered only for a single pick in kDefault.
    public boolean showCameraEntry = true;
    // Skips the grid and opens the camera at once.
    public boolean openCameraDirectly = false;
    public boolean landscape = false;
    // Preview with a bottom bar before returning; without it a tap returns at once.
    public boolean showBottomBar = true;
}
