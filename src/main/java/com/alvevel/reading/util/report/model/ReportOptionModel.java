/*
 * Loads the report reason options for one report type from the server list API and appends a local
 * "other" option after them. It also holds the selected row index that the adapter reads and
 * writes. The index starts at 0, so the first option is marked until the user picks another.
 */
package com.alvevel.reading.util.report.model;

import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.R;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class ReportOptionModel extends ApiListLoader {

    private final int type;
    private int selectedIndex = 0;
    public ReportOptionModel(int type) {
        this.type = type;
    }

    @Override
    protected String getPath() {
        return "/base/report/msg/detail";
    }

    @Override
    protected ReportOption parseItem(JSONObject object) {
        return parseOption(object);
    }

    @Override
    @SneakyThrows
    protected void fillParams(JSONObject object) {
        super.fillParams(object);

        // SneakyThrows lets a JSONException from put escape unchecked instead of being caught.
        object.put("rtype", type);
    }

    // One extra slot for the local "other" option after the loaded items.
    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    public ReportOption getOptionAt(int index) {
        // The slot right after the loaded items is the extra one: with 3 loaded items, index 3
        // returns a new option of type 0 whose text is the localized "other" string.
        if (index == super.getCount()) {
            ReportOption reportOption = new ReportOption();
            reportOption.setType(0);
            reportOption.setContent(TalkApplication.getInstance().getString(R.string.other));
            return reportOption;
        }
        return (ReportOption) super.getItem(index);
    }

    @Override
    public Object getItem(int position) {
        return getOptionAt(position);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    protected ReportOption parseOption(JSONObject object) {
        ReportOption reportOption = new ReportOption();
        reportOption.parse(object);
        return reportOption;
    }
}
