/*
 * Holds one page of a picture book as the server describes it: its ids, whether it needs a
 * recording, the picture URL and the sentence text. It also carries the student audio, teacher
 * audio, score and the two evaluations, which ProductPageList attaches after parsing. fromJson
 * fills the server fields and toJson writes the same keys back. The audio, score and evaluation
 * fields are set only through their setters.
 */
package com.alvevel.reading.product.picturebook;

import cn.cydevex.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BookPage {

    /**
     * 当前页是否需要录音
     */
    public boolean needRecord() {
        // False when state is NoNeedRecord, and also when state was never set by fromJson and is
        // still null.
        return state == PageState.NeedRecord;
    }

    public enum PageState {
        /**
         * 需要录音
         */
        NeedRecord(0),
        /**
         * 不需要录音
         */
        NoNeedRecord(1);

        PageState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private final int value;

        /**
         * Searches the two constants in turn, so any value other than 0 or 1 falls back to
         * NeedRecord and an unknown server state is treated as needing a recording.
         */
        public static PageState fromValue(int v) {
            PageState[] values = PageState.values();
            for (PageState state : values) {
                if (state.value == v) {
                    return state;
                }
            }
            return NeedRecord;
        }
    }

    /**
     * 页id
     */
    public long getPageId() {
        return pageId;
    }

    /**
     * 原图地址
     */
    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String path) {
        audioPath = path;
    }

    /**
     * 有没有路径
     */
    public boolean hasAudio() {
        // Treats both null and the empty string as no audio.
        return audioPath != null && audioPath.length() > 0;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public long getScore() {
        return score;
    }

    /**
     * 句子文字
     */
    public String getText() {
        return text;
    }

    public EvaluationResult getRecordEvaluation() {
        return recordEvaluation;
    }

    public void setRecordEvaluation(EvaluationResult recordEvaluation) {
        this.recordEvaluation = recordEvaluation;
    }

    public void setTeacherEvaluation(EvaluationResult teacherEvaluation) {
        this.teacherEvaluation = teacherEvaluation;
    }

    public EvaluationResult getTeacherEvaluation() {
        return teacherEvaluation;
    }
    /**
     * 所属页id
     */
    private long pageId;
    /**
     * 页状态
     */
    private PageState state;
    /**
     * 所属画本id
     */
    private long bookId;
    /**
     * 原图地址
     */
    private String pictureUrl;
    /**
     * 文本
     */
    private String text;

    /**
     * 学生音频
     */
    private String audioPath;
    private long score;
    /**
     * 老师音频
     */
    private String recordPath;

    /**
     * 自己录音产生的
     */
    private EvaluationResult recordEvaluation;
    /**
     * 老师打分产生的
     */
    private EvaluationResult teacherEvaluation;

    /**
     * bookid, pageid and picture.origin are read with the throwing getters, so a missing one
     * raises JSONException, which is only logged. Fields assigned before the failure keep their
     * new values and the rest stay as they were: a page without picture keeps bookId, pageId and
     * state but gets no pictureUrl or text. When absent, state defaults to NeedRecord and text to
     * the empty string.
     */
    public void fromJson(JSONObject jsonData) {
        try {
            bookId = jsonData.getLong("bookid");
            pageId = jsonData.getLong("pageid");
            state = PageState.fromValue(jsonData.optInt("state", PageState.NeedRecord.getValue()));
            pictureUrl = jsonData.getJSONObject("picture").getString("origin");
            text = jsonData.optString("text", "");
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Writes the keys that fromJson reads, nesting the URL under picture.origin; state must be
     * non-null here because getValue is called on it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("bookid", bookId);
            json.put("pageid", pageId);
            json.put("state", state.getValue());
            JSONObject pictureJson = new JSONObject();
            // The nested object is put before it is filled, and org.json keeps the reference, so
            // the origin added next still appears in the output.
            json.put("picture", pictureJson);
            pictureJson.put("origin", pictureUrl);
            // putOpt leaves the text key out when text is null.
            json.putOpt("text", text);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        return json;
    }
}
