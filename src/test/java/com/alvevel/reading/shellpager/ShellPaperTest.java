package com.alvevel.reading.shellpager;

import static com.alvevel.reading.app.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.shellpager.model.ShellPaper;
import com.alvevel.reading.shellpager.ui.SendShellPaperActivity;
import com.alvevel.reading.shellpager.ui.ShellPaperDetailActivity;
import com.alvevel.reading.shellpager.ui.ShellPaperReceivableDlg;
import com.alvevel.reading.vip.model.VipStatus;

import cn.cydevex.module.account.UserInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerState;

/** Shell papers: a student sends shells to her class, classmates open shares of them. */
@RunWith(RobolectricTestRunner.class)
public class ShellPaperTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void aShellPaperSentToTheClassIsOpenedByAClassmate() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        long lilyShells = ServerState.shells(lily);
        long paper = send(lily, 10, 2);
        assertEquals(lilyShells - 10, ServerState.shells(lily));

        long wang = app.logIn("13800000003", "wang1234");
        long wangShells = ServerState.shells(wang);
        Activity chat = openPaper(paper);
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);

        assertEquals(ShellPaperDetailActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertEquals(wangShells + 5, ServerState.shells(wang));
    }

    @Test
    public void aShellPaperAllTakenShowsTheServersWordAndGivesNothing() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        long paper = send(lily, 2, 1);
        long shells = ServerState.shells(lily);
        openPaper(paper);
        waitFor(() -> ServerState.shells(lily) == shells + 2);

        long wang = app.logIn("13800000003", "wang1234");
        long wangShells = ServerState.shells(wang);
        Activity chat = openPaper(paper);
        waitFor(() -> chat.findViewById(R.id.text_detail) != null
                && ((TextView) chat.findViewById(R.id.text_desc)).getText().toString().contains("手慢了"));
        assertEquals(wangShells, ServerState.shells(wang));
    }

    /** Sends a paper to Class 1A from its send screen; returns its id. */
    private long send(long uid, int shells, int parts) throws Exception {
        long remain = ServerState.shells(uid);
        AchievementManager.getInstance().fetchExp(delta -> { });
        waitFor(() -> AchievementManager.getInstance().getExpInfo().getShellCount() == remain);
        long before = ServerState.lastShellPaper(uid);
        Activity host = app.host();
        Intent intent = new Intent(host, SendShellPaperActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("bussid", 5002L);
        Activity send = app.open(SendShellPaperActivity.class, intent);
        waitFor(() -> "Read more, earn more!".equals(String.valueOf(((EditText) send.findViewById(R.id.text_wish_text)).getHint())));
        ((EditText) send.findViewById(R.id.text_shell_count)).setText(String.valueOf(shells));
        ((EditText) send.findViewById(R.id.text_shell_part_count)).setText(String.valueOf(parts));
        send.findViewById(R.id.text_send_confirm).performClick();
        waitFor(send::isFinishing);
        long paper = ServerState.lastShellPaper(uid);
        assertTrue(paper != before);
        return paper;
    }

    /** A paper as its chat notice checks it, opened from its overlay (ShellPaperReceivableDlg). */
    private Activity openPaper(long id) throws Exception {
        AtomicReference<Object[]> checked = new AtomicReference<>();
        HongbaoRequests.checkHongbao(id, new HongbaoRequests.CheckCallback() {
            @Override
            public void onSuccess(ShellPaper paper, VipStatus vip, UserInfo sender, String tips) {
                checked.set(new Object[] {paper, vip, sender, tips});
            }

            @Override
            public void onFailure(String message) {
                checked.set(new Object[] {message});
            }
        });
        waitFor(() -> checked.get() != null);
        Object[] c = checked.get();
        Activity chat = app.host();
        ShellPaperReceivableDlg.show(chat, (ShellPaper) c[0], (UserInfo) c[2], (VipStatus) c[1], (String) c[3]);
        chat.findViewById(R.id.vg_body).performClick();
        return chat;
    }
}
