/*
 * Enters Lily's published work in the talent show and checks that the show lists her afterwards.
 * openShow opens the show by its route and waits for its enroll-viewing text as the sign that its
 * works have loaded, so the checks before and after enrolling compare fully loaded lists.
 */
package com.alvevel.reading.talentshow;

import static com.alvevel.reading.app.AppSession.shown;
import static com.alvevel.reading.app.AppSession.waitFor;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;

import cn.cydevex.route.Router;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The talent show: a user enters one of her published works in it, from its ranking. */
@RunWith(RobolectricTestRunner.class)
public class TalentShowTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void aWorkEnrolledInTheTalentShowIsListedInIt() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity show = openShow();
        // Before enrolling, her name is not in the show.
        assertFalse(shown(show, "Lily"));
        show.findViewById(R.id.tvButton).performClick();
        Activity ranking = app.openNext(show);
        // The ranking's button group must be visible before its tvButton is tapped.
        waitFor(() -> ranking.findViewById(R.id.vgButton).isShown());
        ranking.findViewById(R.id.tvButton).performClick();
        Activity enroll = app.openNext(ranking);
        waitFor(() -> shown(enroll, "The Ball"));
        // Selects the work, then submits and confirms; the success text shows the enrolment went
        // through.
        enroll.findViewById(R.id.ivSelectIcon).performClick();
        enroll.findViewById(R.id.tvButton).performClick();
        enroll.findViewById(R.id.bnConfirm).performClick();
        waitFor(() -> shown(enroll, enroll.getString(R.string.talent_show_enroll_succ)));

        // A fresh show page loads its works again, now including Lily's.
        Activity again = openShow();
        waitFor(() -> shown(again, "Lily"));
    }

    /** The talent show as discovery's first entry opens it, its works loaded. */
    private Activity openShow() throws Exception {
        Activity host = app.host();
        Router.getInstance().open(host, "/picturebook/product/show/1");
        Activity show = app.openNext(host);
        waitFor(() -> shown(show, show.getString(R.string.talent_show_view_enroll)));
        return show;
    }
}
