/*
 * Keeps a four-bit mask of owned pieces for each commodity id and builds a picture for each
 * commodity on a private worker thread. Callers record pieces with updatePieces and then call
 * requestBitmap. The worker masks the on picture by the missing pieces, lays it over the off
 * picture, stores the result in bitmapCache and posts a kPieceBitmapCreated event carrying the id.
 * pieceFlags is used only on the caller side, while reusableBitmap and the Paint are used only on
 * the worker. Release and clear are flags the worker acts on when it handles its next message.
 */
package com.alvevel.reading.achievement.data;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.cydevex.EnumValue;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 商品碎片bitmap缓存
 */
public class CommodityBitmapCache {
    /**
     * Posted in an EnumValue whose value is the commodity id after each handled request, whether
     * or not a bitmap was stored, so a listener can still get null from getBitmap.
     */
    public enum PieceEvent {
        kPieceBitmapCreated
    }

    /**
     * Entries stay until the cache is cleared or released; getBitmap may still return null right
     * after hasBitmap.
     */
    private final Map<Long, Bitmap> bitmapCache = Collections
            .synchronizedMap(new HashMap<Long, Bitmap>());
    /**
     * Commodity id to owned-piece bits, with bit n set once piece n arrives; unlike bitmapCache it
     * is not synchronized, so updatePieces, getPieceCount and requestBitmap must be called from
     * one thread.
     */
    private final Map<Long, Integer> pieceFlags = new HashMap<Long, Integer>();
    private final HandlerThread workerThread = new HandlerThread("bitmapthread");
    private PieceHandler handler;

    /**
     * Last decoded piece bitmap, handed to the next decode as inBitmap so its memory is reused;
     * read and written only on the worker.
     */
    private Bitmap reusableBitmap;

    /**
     * Volatile because they are set on caller threads and read by the worker in handleMessage.
     */
    private volatile boolean released;
    private volatile boolean clearPending;

    @SuppressLint("UseSparseArrays")
    public CommodityBitmapCache() {
        workerThread.start();
        handler = new PieceHandler(workerThread.getLooper());
    }

    /**
     * 释放缓存
     */
    public void release() {
        // Freeing runs on the worker when it handles its next message, which is posted here.
        released = true;
        PieceHandler h = handler;
        if (h != null) {
            h.sendEmptyMessage(0);
        }
    }

    /**
     * Only marks the cache; the worker empties it at the start of the next request it handles,
     * before composing, so the requested commodity is rebuilt.
     */
    public void requestClear() {
        clearPending = true;
    }

    public boolean hasBitmap(long commodityId) {
        return bitmapCache.containsKey(commodityId);
    }

    public void updatePieces(JSONObject piece) {
        long id = piece.optLong("commodityid");
        int pieceIndex = piece.optInt("number");
        // Example: a stored flag of 0x1 and number 2 store 0x5; a repeated number leaves the flag
        // as it was.
        Integer value = addPieceFlag(pieceIndex, pieceFlags.get(id));
        pieceFlags.put(id, value);
    }

    public int getPieceCount(long commodityId) {
        Integer value = pieceFlags.get(commodityId);
        if (value != null) {
            int flag = value.intValue();
            // Counts the low four bits; for example, flag 0xB (pieces 0, 1 and 3) gives 3, and a
            // commodity with no record gives 0.
            int pieceCount = 0;
            if ((flag & 0x1) != 0) {
                ++pieceCount;
            }
            if ((flag & 0x2) != 0) {
                ++pieceCount;
            }
            if ((flag & 0x4) != 0) {
                ++pieceCount;
            }
            if ((flag & 0x8) != 0) {
                ++pieceCount;
            }
            return pieceCount;
        }
        return 0;
    }

    public void requestBitmap(Commodity commodity) {
        Message message = Message.obtain();
        message.obj = commodity;
        // The commodity must already have a pieceFlags entry, or intValue on the null Integer
        // throws NullPointerException; the mask is copied onto the Commodity so the worker never
        // reads pieceFlags.
        Integer exchangeCount = pieceFlags
                .get(commodity.getCommodityId());
        commodity.setPieceFlags(exchangeCount.intValue());
        message.what = 1;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    public Bitmap getBitmap(long commodityId) {
        if (hasBitmap(commodityId)) {
            return bitmapCache.get(commodityId);
        }
        return null;
    }

    // 每个碎片编号对应一个bit，未知编号清零
    private static Integer addPieceFlag(int index, Integer flag) {
        if (flag == null) {
            flag = 0;
        }
        switch (index) {
            case 0: {
                flag |= 0x1;
                break;
            }
            case 1: {
                flag |= 0x2;
                break;
            }
            case 2: {
                flag |= 0x4;
                break;
            }
            case 3: {
                flag |= 0x8;
                break;
            }
            default: {
                flag = 0;
            }
        }
        return flag;
    }

    /**
     * Runs on the worker: it drops the cached bitmaps, discards queued requests (what 1) and quits
     * the looper, and with handler null later requests and releases send nothing.
     */
    private void releaseAll() {
        bitmapCache.clear();
        if (handler != null) {
            handler.removeMessages(1);
            handler = null;
        }
        workerThread.quit();
    }

    private void clearCache() {
        bitmapCache.clear();
        clearPending = false;
    }

    private class PieceHandler extends Handler {
        final Paint paint = new Paint();

        public PieceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Release is handled before any queued request, and the release message carries no
            // Commodity, so this check has to come before msg.obj is used.
            if (released) {
                releaseAll();
                return;
            }
            if (clearPending) {
                clearCache();
            }
            Commodity commodity = (Commodity) msg.obj;
            // A cached commodity is not recomposed, so new pieces show only after a clear.
            if (!hasBitmap(commodity.getCommodityId())) {
                composeCommodity(commodity);
            }
            EnumValue event = new EnumValue(
                    PieceEvent.kPieceBitmapCreated);
            event.setValue(commodity.getCommodityId());
            de.greenrobot.event.EventBus.getDefault().post(event);
        }

        // 未获得的碎片从图上挖掉
        private void drawPieces(Bitmap canvasBmp, int exchangeCount) {
            final Canvas canvas = new Canvas(canvasBmp);
            // DST_OUT erases the destination wherever a mask is opaque, and each mask is scaled to
            // the whole bitmap; with flag 0x5 (pieces 0 and 2 owned), masks two and four are cut
            // out.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            final Rect dst = new Rect(0, 0, canvasBmp.getWidth(),
                    canvasBmp.getHeight());

            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap;
            // Each piece is drawn before the next decodePiece call, which may decode into the same
            // memory through inBitmap; drawing after a later decode would use the wrong mask.
            if ((exchangeCount & 0x1) == 0) {
                bitmap = decodePiece(
                        R.drawable.commodity_piece_one, options);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, dst, paint);
                }
            }
            if ((exchangeCount & 0x2) == 0) {
                bitmap = decodePiece(
                        R.drawable.commodity_piece_two, options);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, dst, paint);
                }
            }
            if ((exchangeCount & 0x4) == 0) {
                bitmap = decodePiece(
                        R.drawable.commodity_piece_three, options);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, dst, paint);
                }
            }
            if ((exchangeCount & 0x8) == 0) {
                bitmap = decodePiece(
                        R.drawable.commodity_piece_four, options);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, dst, paint);
                }
            }
        }

        private Bitmap decodePiece(int resId, BitmapFactory.Options options) {
            // Decodes at density 480 with scaling into a mutable bitmap that may reuse the memory
            // of reusableBitmap.
            options.inTargetDensity = 480;
            options.inMutable = true;
            options.inBitmap = reusableBitmap;
            options.inScaled = true;
            Bitmap bitmap = null;
            try {
                Resources resources = TalkApplication.getInstance().getResources();
                bitmap = BitmapFactory.decodeResource(resources, resId, options);
            } catch (Throwable e) {
            }
            if (bitmap == null) {
                // 复用bitmap解码失败时不复用重新加载
                options.inBitmap = null;
                bitmap = AppComponents.getImageLoader().loadBitmap(TalkApplication.getInstance(), resId);
            }
            // Even a loader result or null is kept as the inBitmap for the next decode.
            reusableBitmap = bitmap;
            return bitmap;
        }

        private void composeCommodity(Commodity commodity) {
            Bitmap offBmp = AppComponents.getImageLoader().loadBitmap(
                    commodity.getPictureOff());
            Bitmap onBmp = AppComponents.getImageLoader().loadBitmap(
                    commodity.getPictureOn());
            Bitmap topBmp = null;
            Bitmap bottomBmp = null;
            // Both pictures are needed; the copies are mutable ARGB_8888 because Canvas can only
            // draw into mutable bitmaps.
            if (offBmp != null && onBmp != null) {
                bottomBmp = offBmp.copy(Bitmap.Config.ARGB_8888, true);
                topBmp = onBmp.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (bottomBmp != null && topBmp != null) {
                drawPieces(topBmp, commodity.getPieceFlags());
                final Canvas canvas = new Canvas(bottomBmp);
                // The shared Paint still holds DST_OUT from drawPieces; resetting it to SRC_OVER
                // makes the masked top cover the bottom, so owned pieces show the on picture and
                // missing ones the off picture.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                canvas.drawBitmap(topBmp, 0, 0, paint);
                bitmapCache.put(commodity.getCommodityId(), bottomBmp);
            } else {
                Logger.debug("load failed");
            }
            // The loaded originals are recycled once copied; only bottomBmp is kept, in
            // bitmapCache.
            if (offBmp != null && !offBmp.isRecycled()) {
                offBmp.recycle();
            }
            if (onBmp != null && !onBmp.isRecycled()) {
                onBmp.recycle();
            }
        }
    }
}
