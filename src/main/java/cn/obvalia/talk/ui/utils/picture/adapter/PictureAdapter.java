/*
 * List data for a picture-picker grid holding up to maxCount picked images, plus a trailing
 * add-button placeholder while there is room. Every change goes through limitAndRefresh, which
 * trims the list to maxCount with a toast and notifies observers.
 */
package cn.obvalia.talk.ui.utils.picture.adapter;

import cn.cydevex.data.list.DataSource;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends DataSource {

    private ImageItem addButtonItem = new ImageItem();
    private List<ImageItem> pictures = new ArrayList<>();

    private final int maxCount;

    public PictureAdapter(int maxCount) {
        this.maxCount = maxCount;
        limitAndRefresh();
    }

    @Override
    public int getCount() {
        int count = pictures.size();
        // The extra slot is the add button; for example, maxCount 9 with 3 pictures gives 4 items.
        if (canAddMore()) {
            count++;
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        return getPicture(i);
    }

    public ImageItem getPicture(int index) {
        // The last index maps to the placeholder only while room remains; at 9 of 9, every index
        // is a real picture.
        if (canAddMore() && index == (getCount() - 1)) {
            return addButtonItem;
        }

        return pictures.get(index);
    }

    public boolean isAddButton(ImageItem item) {
        return item == addButtonItem;
    }

    public ArrayList<ImageItem> getPictures() {
        // Returns a new list, so callers changing it leave the adapter's own list untouched.
        return new ArrayList<>(pictures);
    }

    public void addPictures(ArrayList<ImageItem> pictures) {
        if (null == pictures || pictures.size() < 1) {
            return;
        }
        this.pictures.addAll(pictures);
        limitAndRefresh();
    }

    public void removePicture(ImageItem item) {
        if (null == item) {
            return;
        }
        pictures.remove(item);
        limitAndRefresh();
    }

    public int getRemainingCount(){
        if (pictures.size() == maxCount){
            return 0;
        }
        return maxCount - pictures.size();
    }
    public boolean isEmpty(){
        // True when no pictures are held, since the remaining count then equals maxCount.
        return getRemainingCount() == maxCount;
    }

    private void limitAndRefresh() {
        if (pictures.size() > maxCount) {
            ToastUtil.showToast("最多可以有"+maxCount+"张图片");
            pictures = pictures.subList(0, maxCount);
        }

        notifyDataChanged();
    }

    private boolean canAddMore() {
        return pictures.size() < maxCount;
    }
}
