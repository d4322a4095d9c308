/*
 * Drives shell papers end to end through the app's screens against a backend whose state the tests
 * read through ServerState. The send helper fills the chat's shell-paper form and waits until the
 * server records a new paper. tapNotice delivers the chat's newest message as a push, opens the
 * class chat and taps the last paper notice, and openPaper goes on to tap the overlay that opens a
 * share. Users log in one after another on the same session, so the second user acts on the paper
 * the first one sent, and each shell balance is compared with one read before the step.
 */
package com.alvevel.reading.shellpager;

import static com.alvevel.reading.app.AppSession.shown;
import static com.alvevel.reading.app.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.shellpager.ui.ShellPaperDetailActivity;
import com.alvevel.reading.shellpager.ui.ShellPaperReceivableDlg;

import cn.cydevex.route.Router;
import cn.cydevex.ui.HtmlTextUtils;
import cn.weldalor.push.message.PushMessageHandler;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerState;

/** Shell papers: a student sends shells from her class chat, classmates open shares of them there. */
@RunWith(RobolectricTestRunner.class)
public class ShellPaperTest {

    /**
     * The session rule supplies login, activity opening and the host activity; logIn returns the
     * user id that the ServerState queries take.
     */
    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void aShellPaperSentToTheClassIsOpenedByAClassmate() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        long lilyShells = ServerState.shells(lily);
        // Ten shells in two parts: the sender's balance must drop by the full ten as soon as the
        // paper is sent, before anyone opens a share.
        send(lily, 10, 2);
        assertEquals(lilyShells - 10, ServerState.shells(lily));

        long wang = app.logIn("13800000003", "wang1234");
        long wangShells = ServerState.shells(wang);
        Activity chat = openPaper(wang);
        // Waiting with peekNextStartedActivity leaves the started intent in place, and the
        // assertion below then takes it with getNextStartedActivity.
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);

        assertEquals(ShellPaperDetailActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // Wang's gain of 5 is what the test expects as one share of ten shells split over two
        // parts.
        assertEquals(wangShells + 5, ServerState.shells(wang));
    }

    @Test
    public void theNoticeOfAPaperAllTakenOpensItsDetailAndGivesNothing() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        // Two shells in one part, which Lily opens herself, so her gain of 2 takes the whole paper
        // and nothing is left for Wang.
        send(lily, 2, 1);
        long shells = ServerState.shells(lily);
        openPaper(lily);
        waitFor(() -> ServerState.shells(lily) == shells + 2);

        long wang = app.logIn("13800000003", "wang1234");
        long wangShells = ServerState.shells(wang);
        Activity chat = tapNotice(wang);
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertEquals(ShellPaperDetailActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // With the paper all taken, the overlay for opening a share must not appear, and Wang's
        // balance stays as it was read before the tap.
        assertNull(AppSession.find(chat, ShellPaperReceivableDlg.class));
        assertEquals(wangShells, ServerState.shells(wang));
    }

    @Test
    public void aShellCountPastTheIntRangeIsRefusedAsTooMany() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity chat = openClassChat();
        chat.findViewById(R.id.tvShellPaper).performClick();
        // The chat's shell-paper button opens the send form as the next activity.
        Activity send = app.openNext(chat);
        ((EditText) send.findViewById(R.id.text_shell_count)).setText("99999999999");
        ((EditText) send.findViewById(R.id.text_shell_part_count)).setText("1");
        send.findViewById(R.id.text_send_confirm).performClick();
        assertFalse(send.isFinishing());
        // "Shell paper count too much: <the most>"
        String tooMany = send.getString(R.string.shell_paper_count_too_much, 0);
        // Formatting the message with 0 and dropping its last character leaves the text before the
        // number, so "...: 0" becomes "...: " and the check holds whatever maximum the app
        // reports. 99999999999 is past Integer.MAX_VALUE (2147483647), and the form must stay
        // open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(tooMany.substring(0, tooMany.length() - 1)));
    }

    /** A notice's tip is server HTML (ShellpaperNoticeItemHolder): what it cannot draw is left out, the text shows. */
    @Test
    public void aTipWithAColourNameAndANonBase64ImageStillShowsItsText() {
        TextView tip = new TextView(RuntimeEnvironment.getApplication());
        // The markup mixes a named colour and an image with a plain file source into the text.
        HtmlTextUtils.setHtmlText(tip, "<font color='orange'>5</font> shells <img src='icon.png'>left");
        String text = tip.getText().toString();
        // Only the three text pieces are required, at the start, in the middle and at the end.
        assertTrue(text, text.startsWith("5") && text.contains("shells") && text.endsWith("left"));
    }

    /** Class 1A's chat, as its route opens it. */
    private Activity openClassChat() throws Exception {
        Activity host = app.host();
        // Group dialog 5002 is also the chat whose newest message tapNotice reads.
        Router.getInstance().open(host, "/im/chat/group/5002");
        return app.openNext(host);
    }

    /** Sends a paper to Class 1A from its chat's shell-paper button and the send form it opens. */
    private void send(long uid, int shells, int parts) throws Exception {
        long remain = ServerState.shells(uid);
        // Refreshes the app's experience info and waits until its shell count matches the server's
        // balance, so the form sees the balance left by earlier sends.
        AchievementManager.getInstance().fetchExp(delta -> { });
        waitFor(() -> AchievementManager.getInstance().getExpInfo().getShellCount() == remain);
        long before = ServerState.lastShellPaper(uid);
        Activity chat = openClassChat();
        chat.findViewById(R.id.tvShellPaper).performClick();
        Activity send = app.openNext(chat);
        // The counts are typed only once the wish field shows this hint, which marks the form as
        // loaded.
        waitFor(() -> "Read more, earn more!".equals(String.valueOf(((EditText) send.findViewById(R.id.text_wish_text)).getHint())));
        ((EditText) send.findViewById(R.id.text_shell_count)).setText(String.valueOf(shells));
        ((EditText) send.findViewById(R.id.text_shell_part_count)).setText(String.valueOf(parts));
        send.findViewById(R.id.text_send_confirm).performClick();
        waitFor(send::isFinishing);
        // lastShellPaper keeps the id of the last matching paper in the store's map, so a changed
        // id shows the server took a new paper from this user.
        assertTrue(ServerState.lastShellPaper(uid) != before);
    }

    /** The newest paper's notice in the class chat, as the push stand-in hands it to the user, tapped. */
    private Activity tapNotice(long uid) throws Exception {
        // lastPush builds, for this user, the payload of chat 5002's newest message, so the chat
        // then shows its notice.
        PushMessageHandler.dispatch(RuntimeEnvironment.getApplication(), ServerState.lastPush(5002, uid));
        Activity chat = openClassChat();
        waitFor(() -> shown(chat, "sent a shell paper"));
        // the last one: the chat holds the earlier tests' papers too
        ArrayList<View> notices = new ArrayList<>();
        chat.getWindow().getDecorView().findViewsWithText(notices, "sent a shell paper", View.FIND_VIEWS_WITH_TEXT);
        notices.get(notices.size() - 1).performClick();
        return chat;
    }

    /** A paper's notice tapped while the paper can be opened, and the open overlay it shows tapped. */
    private Activity openPaper(long uid) throws Exception {
        Activity chat = tapNotice(uid);
        // The overlay appears only while a share can still be opened; its vg_body is the tap
        // target that opens the share.
        waitFor(() -> AppSession.find(chat, ShellPaperReceivableDlg.class) != null);
        assertNotNull(chat.findViewById(R.id.vg_body));
        chat.findViewById(R.id.vg_body).performClick();
        return chat;
    }
}
