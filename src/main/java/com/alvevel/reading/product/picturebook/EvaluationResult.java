/*
 * Holds the scoring of one recording: a WordScore for the whole sentence and one per word, under
 * the record id that ProductPageList uses to match it to a page's recording.
 */
package com.alvevel.reading.product.picturebook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 画本录音评测结果
 */
public class EvaluationResult {
    public long getRecordId() {
        return recordId;
    }

    /**
     * 取评分
     */
    public WordScore getTotalScore() {
        return totalScore;
    }

    public List<WordScore> getWordScores() {
        return wordScores;
    }

    /**
     * 整个句子的评分
     */
    private WordScore totalScore;
    /**
     * 每个单词的评分
     */
    private final ArrayList<WordScore> wordScores = new ArrayList<>();

    private long recordId;

    public void fromJson(JSONObject object) {
        // Missing keys leave recordId at 0 and totalScore as it was. Word scores are appended
        // without clearing, so calling fromJson twice on one object repeats the words.
        recordId = object.optLong("recordid");
        JSONObject jsonTotal = object.optJSONObject("totalscore");
        if (null != jsonTotal) {
            totalScore = new WordScore();
            totalScore.fromJson(jsonTotal);
        }
        JSONArray jsonWordsScore = object.optJSONArray("wordscore");
        if (null != jsonWordsScore && jsonWordsScore.length() > 0) {
            int size = jsonWordsScore.length();
            for (int i = 0; i < size; i++) {
                JSONObject wordScore = jsonWordsScore.optJSONObject(i);
                WordScore score = new WordScore();
                score.fromJson(wordScore);
                wordScores.add(score);
            }
        }
    }
}
