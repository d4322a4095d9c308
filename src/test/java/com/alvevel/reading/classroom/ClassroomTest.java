/*
 * Exercises the class features end to end in a Robolectric session that logs in seeded accounts in
 * turn. A teacher assigns, checks, rewards and deletes homework, and a student or parent then logs
 * in within the same test to see the effect. Screens open either by route or through the
 * class-discovery list. Started activities are driven by hand: the intent the shadow records is
 * opened with app.open or app.openNext, and results are fed back with receiveResult. ServerState
 * confirms what reached the server, and ClassControl holds the parent password that several tests
 * set and check.
 */
package com.alvevel.reading.classroom;

import static com.alvevel.reading.app.AppSession.shown;
import static com.alvevel.reading.app.AppSession.tap;
import static com.alvevel.reading.app.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.classroom.data.ClassControl;
import com.alvevel.reading.classroom.homework.HomeworkApi;
import com.alvevel.reading.classroom.ui.ClassDiscoverActivity;
import com.alvevel.reading.classroom.ui.MyClassListItem;
import com.alvevel.reading.classroom.ui.PictureBookSelectActivity;
import com.alvevel.reading.classroom.ui.homework.AssignHomeworkActivity;
import com.alvevel.reading.classroom.ui.parentcontrol.OpenParentControlActivity;
import com.alvevel.reading.classroom.ui.parentcontrol.ParentControlMainActivity;

import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;

import cn.obvalia.talk.ui.message.chat.ChatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerState;

/** The class tab's jobs: homework, flowers and ranks, joining a class (seed: Ms. Wang's Class 1A, Lily in it). */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void aTeacherAssignsABookAndTheStudentSeesItInTheClass() throws Exception {
        app.logIn("13800000003", "wang1234");
        Activity chat = openClassChat();
        // The resource is trimmed before matching, so spaces around it do not keep the wait from
        // ending.
        waitFor(() -> shown(chat, chat.getString(R.string.class_assign_homework_with_drawable).trim()));
        chat.findViewById(R.id.tvButton).performClick();
        // The assign screen is not started at once by the click, so the test waits until the
        // shadow has recorded the intent.
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        AssignHomeworkActivity assign = (AssignHomeworkActivity) app.openNext(chat);

        // pick a book on the picker, as the grid's "add" cell opens it
        ViewGroup grid = assign.findViewById(R.id.gvPhotos);
        // The grid's last child is the add cell; clicking its image starts the book picker for a
        // result, which Robolectric records rather than runs.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.image).performClick();
        IntentForResult toPicker = shadowOf(assign).getNextStartedActivityForResult();
        // The picker is opened from the recorded intent, and its result code and intent are later
        // handed back to the assign screen through receiveResult, in place of a real finish.
        Activity picker = app.open(PictureBookSelectActivity.class, toPicker.intent);
        waitFor(() -> shown(picker, "My Cat"));
        tapInRow(picker, "My Cat", R.id.ivSelectIcon);
        picker.findViewById(R.id.tvButton).performClick();
        shadowOf(assign).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        // Two days ahead is accepted as a deadline, while the refusal test shows that a deadline
        // of today is not.
        pickDeadline(assign, 2);
        ((EditText) assign.findViewById(R.id.etDescription)).setText("Read it aloud twice");
        assign.findViewById(R.id.tvButton).performClick();
        // The screen finishes on its own after a good submission, and RESULT_OK is what it reports
        // to the chat.
        waitFor(assign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(assign).getResultCode());

        // Logging in as the student in the same test means the homework can only reach her chat
        // through the server, not through the teacher's screen.
        app.logIn("13800000001", "lily1234");
        Activity lilyChat = openClassChat();
        waitFor(() -> shown(lilyChat, "Read it aloud twice") && shown(lilyChat, "My Cat"));
    }

    @Test
    public void assigningIsRefusedWithoutABookOrADeadlineAhead() throws Exception {
        app.logIn("13800000003", "wang1234");
        Activity host = app.host();
        // Opens the assign screen for group 5002 straight from its helper, so no chat is needed.
        AssignHomeworkActivity.launchByUrl(host, 5002, 20, 1000);
        AssignHomeworkActivity assign = (AssignHomeworkActivity) app.openNext(host);

        // With no book chosen, submit only toasts the select-a-book message.
        assign.findViewById(R.id.tvButton).performClick();
        assertEquals(assign.getString(R.string.select_picture_book), ShadowToast.getTextOfLatestToast());
        ViewGroup grid = assign.findViewById(R.id.gvPhotos);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.image).performClick();
        IntentForResult toPicker = shadowOf(assign).getNextStartedActivityForResult();
        Activity picker = app.open(PictureBookSelectActivity.class, toPicker.intent);
        waitFor(() -> shown(picker, "My Cat"));
        tapInRow(picker, "My Cat", R.id.ivSelectIcon);
        picker.findViewById(R.id.tvButton).performClick();
        shadowOf(assign).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assign.findViewById(R.id.tvButton).performClick();
        assertEquals(assign.getString(R.string.select_deadline), ShadowToast.getTextOfLatestToast());
        // Both refusals toast the same text, so the toast is reset to prove that the next
        // assertion sees a new one.
        ShadowToast.reset();
        // A deadline of today is refused with the same message as no deadline at all.
        pickDeadline(assign, 0);
        assign.findViewById(R.id.tvButton).performClick();
        assertEquals(assign.getString(R.string.select_deadline), ShadowToast.getTextOfLatestToast());
        // Neither refusal finishes the screen.
        assertFalse(assign.isFinishing());
    }

    @Test
    public void theCheckListShowsWhoFinishedAndTheTeachersFlowersPutTheStudentOnTheWeeklyRank() throws Exception {
        app.logIn("13800000003", "wang1234");
        // the seed's past homework (The Ball), which Lily's published recording of the book finished
        Activity host = app.host();
        // Opens the homework check list of group 5002 through its route instead of the chat.
        Router.getInstance().open(host, "/im/group/5002/homework/check/all/1");
        Activity check = app.openNext(host);
        // Both the student's row and the formatted status line must be shown, which proves the
        // list has loaded before it is tapped.
        waitFor(() -> shown(check, "Lily") && shown(check, check.getString(R.string.class_homework_student_status, 1, 1)));
        tap(check, "Lily");
        Activity student = app.openNext(check);
        // The reward resource formatted with 5 matches the count the student later sees for today.
        waitFor(() -> shown(student, student.getString(R.string.class_homework_reward, 5)));
        student.findViewById(R.id.btnReward).performClick();
        // The award goes through the server, so the success toast is waited for, not asserted at
        // once.
        waitFor(() -> student.getString(R.string.class_award_success).equals(ShadowToast.getTextOfLatestToast()));

        app.logIn("13800000001", "lily1234");
        Activity lilyChat = openClassChat();
        ((ViewPager) lilyChat.findViewById(R.id.id_stickynavlayout_viewpager)).setCurrentItem(2);
        waitFor(() -> shown(lilyChat, lilyChat.getString(R.string.red_flowers_today, "5")));
    }

    @Test
    public void aTeacherTakesBackHomework() throws Exception {
        app.logIn("13800000003", "wang1234");
        // The homework is added through the API, so only taking it back runs through the screen.
        assign("Homework to take back", 1L);
        Activity chat = openClassChat();
        waitFor(() -> shown(chat, "Homework to take back"));
        // The row's more button opens an edit sheet whose delete entry opens a confirm dialog with
        // its own delete button; both taps are needed.
        tapInRow(chat, "Homework to take back", R.id.ivMore);
        tap(AppSession.find(chat, XCEditSheet.class), chat.getString(R.string.delete));
        tap(AppSession.find(chat, SDAlertDlg.class), chat.getString(R.string.delete));
        waitFor(() -> chat.getString(R.string.delete_suc).equals(ShadowToast.getTextOfLatestToast()));

        // The server state is checked as well as the screen, since the toast only shows that the
        // request was answered.
        assertFalse(ServerState.hasHomework(5002, "Homework to take back"));
        waitFor(() -> !shown(chat, "Homework to take back"));
    }

    @Test
    public void joiningAClassFromTheClassTabAsksForTheParentPasswordFirst() throws Exception {
        // logIn returns the user id, which is used later to ask the server state about the
        // application.
        long amy = app.logIn("13800000004", "amy12345");
        // A parent password is set before the join, so applying must ask for it.
        ClassControl.getInstance().setPassword("1234");
        Activity discover = app.open(ClassDiscoverActivity.class, null);
        waitFor(() -> shown(discover, "Class 1A"));
        tap(discover, "Class 1A");
        Activity apply = app.openNext(discover);
        // the screen has the server's word that Amy is not in the class
        waitFor(() -> apply.getString(R.string.im_apply_join_group).equals(
                ((android.widget.TextView) apply.findViewById(R.id.tvButton)).getText().toString()));

        // The join button opens the password prompt; a wrong password only toasts and sends no
        // application.
        apply.findViewById(R.id.tvButton).performClick();
        typePassword(apply, "4321");
        // click is used rather than performClick because this tap follows the join tap on the same
        // screen.
        click(apply.findViewById(R.id.text_confirm));
        assertEquals(apply.getString(R.string.parent_control_apply_password_err), ShadowToast.getTextOfLatestToast());
        assertFalse(ServerState.hasApplied(5002, amy));

        // The right password sends the application, which stays pending, so the parent's account
        // is not yet a member.
        typePassword(apply, "1234");
        click(apply.findViewById(R.id.text_confirm));
        waitFor(() -> apply.getString(R.string.im_apply_success_prompt).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ServerState.hasApplied(5002, amy));
        assertFalse(ServerState.isMember(5002, amy));
    }

    @Test
    public void theParentPasswordIsSetFromSettingsAndStaysUntilAPhoneCodeClosesIt() throws Exception {
        app.logIn("13800000004", "amy12345");
        Activity host = app.host();
        ParentControlMainActivity.openParentControlRoute(host);
        Activity settings = app.openNext(host);
        // The switch starts the open-parent-control screen for a result.
        settings.findViewById(R.id.radio_switch).performClick();
        IntentForResult toOpen = shadowOf(settings).getNextStartedActivityForResult();
        Activity open = app.open(OpenParentControlActivity.class, toOpen.intent);
        typePassword(open, "2580");
        ((EditText) open.findViewById(R.id.edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(open.isFinishing());
        shadowOf(settings).receiveResult(toOpen.intent, shadowOf(open).getResultCode(), shadowOf(open).getResultIntent());

        assertTrue(((RadioButton) settings.findViewById(R.id.radio_switch)).isChecked());
        // Only the digits that were set match; the reversed string is refused.
        assertTrue(ClassControl.getInstance().checkPassword("2580"));
        assertFalse(ClassControl.getInstance().checkPassword("0852"));
        // turning it off asks for a code sent to the phone: a wrong one keeps the password
        click(settings.findViewById(R.id.radio_switch));
        ((EditText) settings.findViewById(R.id.text_phone)).setText("13800000004");
        click(settings.findViewById(R.id.text_get_code));
        waitFor(() -> settings.getString(R.string.parent_control_code_send).equals(ShadowToast.getTextOfLatestToast()));
        // The code the server recorded for this purpose and phone is read back, so the test can
        // send both a wrong code and the right one.
        String code = ServerState.sentCode("close_class_check", "13800000004");
        EditText codeInput = settings.findViewById(R.id.text_code);
        // The wrong code differs only in its first character: a leading 9 becomes 0 and any other
        // character is raised by one, so 4xxx gives 5xxx and 9xxx gives 0xxx.
        codeInput.setText(code.charAt(0) == '9' ? "0" + code.substring(1) : (char) (code.charAt(0) + 1) + code.substring(1));
        click(settings.findViewById(R.id.text_confirm));
        // Waiting for the loading dialog to close shows that the wrong code was answered before
        // the switch is checked.
        waitFor(() -> !LoadingDialog.isShowing(settings));
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_switch)).isChecked());
        assertTrue(ClassControl.getInstance().checkPassword("2580"));

        // confirm follows the phone as well as the code
        EditText phoneInput = settings.findViewById(R.id.text_phone);
        // Emptying the phone disables confirm even with a code in place, so the button depends on
        // both fields.
        phoneInput.setText("");
        assertFalse(settings.findViewById(R.id.text_confirm).isEnabled());
        phoneInput.setText("13800000004");
        codeInput.setText(code);
        click(settings.findViewById(R.id.text_confirm));
        // The right code clears the password, and the switch then reads off.
        waitFor(() -> !ClassControl.getInstance().hasPassword());
        assertFalse(((RadioButton) settings.findViewById(R.id.radio_switch)).isChecked());
    }

    @Test
    public void aTeacherIsLookedUpByPhoneAndSomeoneNotFoundIsOfferedAnInvitation() throws Exception {
        app.logIn("13800000004", "amy12345");
        Activity host = app.host();
        Router.getInstance().open(host, "/im/group/invite/creation");
        Activity invite = app.openNext(host);
        EditText phone = invite.findViewById(R.id.text_input);

        // An unknown phone shows the not-found message with the invitation and leaves the screen
        // open.
        phone.setText("13900000009");
        invite.findViewById(R.id.text_confirm).performClick();
        waitFor(() -> shown(invite, invite.getString(R.string.invite_teacher_phone_found_nobody)));
        phone.setText("13800000003");
        invite.findViewById(R.id.text_confirm).performClick();
        // A found teacher finishes the screen and starts the profile, whose userId extra is
        // checked to be 1003.
        waitFor(invite::isFinishing);
        Intent profile = shadowOf(invite).getNextStartedActivity();
        assertEquals(1003L, profile.getLongExtra("userId", 0));
    }

    /** Homework for Class 1A due tomorrow, given through the app's own API (as the assign screen does). */
    private static void assign(String desc, long bookId) throws InterruptedException {
        // The callback may answer after this method's next line, so the result travels through an
        // AtomicReference in which null means no answer yet.
        AtomicReference<Boolean> added = new AtomicReference<>();
        // The deadline is in seconds: the clock's milliseconds divided by 1000, plus 86400 seconds
        // for one day.
        HomeworkApi.addHomework(5002, System.currentTimeMillis() / 1000 + 86400, desc, 1,
                new ArrayList<>(Arrays.asList(bookId)), task -> added.set(task.result.success));
        waitFor(() -> added.get() != null);
        // A false result fails the test here, before any screen depends on the homework.
        assertTrue(added.get());
    }

    /** Picks the deadline as a user does: its row opens the picker, whose date page is moved the days ahead, then OK. */
    private static void pickDeadline(Activity assign, int daysAhead) {
        assign.findViewById(R.id.vgDeadline).performClick();
        // Idling the main looper lets the click's dialog show, so getLatestDialog finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over months and years, so a count of days that runs past the month's
        // end still gives a real date.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.okButton).performClick();
    }

    /** A tap, a frame after the last one (ButterKnife's listeners drop a second tap in the same frame). */
    private static void click(android.view.View view) {
        // Running the pending main-loop work lets the previous tap's frame pass before this one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        view.performClick();
    }

    /** Types the digits into the password boxes after deleting what they hold. */
    private static void typePassword(Activity screen, String digits) {
        EditText edit = screen.findViewById(R.id.edit);
        for (int i = 0; i < 4; i++) {
            edit.setText("");
        }
        // The digits go in one at a time with append, as typing would, rather than through a
        // single setText.
        for (char c : digits.toCharArray()) {
            edit.append(String.valueOf(c));
        }
    }

    /** The class tab's "my classes" row opens the class chat on its homework tab. */
    private Activity openClassChat() throws Exception {
        // The wait needs the MyClassListItem found and showing Class 1A before it can be tapped.
        Activity discover = app.open(ClassDiscoverActivity.class, null);
        waitFor(() -> AppSession.find(discover, MyClassListItem.class) != null
                && shown(AppSession.find(discover, MyClassListItem.class), "Class 1A"));
        tap(AppSession.find(discover, MyClassListItem.class), "Class 1A");
        // The chat is opened from the recorded intent after checking that it names ChatActivity.
        Intent next = shadowOf(discover).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        Activity chat = app.open(ChatActivity.class, next);
        // The chat must open on pager item 1, the homework tab, which the callers' waits rely on.
        assertEquals(1, ((ViewPager) chat.findViewById(R.id.id_stickynavlayout_viewpager)).getCurrentItem());
        return chat;
    }

    /** Taps the view with the id in the row (or card) that shows the text. */
    private static void tapInRow(Activity screen, String text, int id) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // Takes the first view showing the text and climbs its parents until one holds the id, so
        // the id must sit inside that text's row or one of its ancestors.
        screen.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View row = found.get(0);
        while (row.findViewById(id) == null) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(id).performClick();
    }
}
