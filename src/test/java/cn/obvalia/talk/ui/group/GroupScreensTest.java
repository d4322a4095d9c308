/*
 * Robolectric tests that drive the group and class screens against a local HTTP server: search,
 * applying, creating a class, approving applications, opening a class chat by route, renaming,
 * muting and removing a member. Each test logs in through the Screens helpers, opens a screen from
 * a host activity, follows the activity it launches, then waits on what is shown or on server
 * state. Changes made by other accounts go through asAnotherUser, which logs in and posts over raw
 * HTTP, so the app learns of them only as it would from another device. Group state is read
 * through fetch, which reloads the members from the server before reading GroupManager's copy.
 */
package cn.obvalia.talk.ui.group;

import static cn.obvalia.talk.ui.Screens.click;
import static cn.obvalia.talk.ui.Screens.logIn;
import static cn.obvalia.talk.ui.Screens.shown;
import static cn.obvalia.talk.ui.Screens.tap;
import static cn.obvalia.talk.ui.Screens.type;
import static cn.obvalia.talk.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import cn.cydevex.EnumValue;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.util.PhoneUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.Screens;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.search.SearchClassActivity;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.weldalor.model.GroupInfo;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.app.TestApplication;
import com.alvevel.reading.classroom.ui.ClassCreateSuccessActivity;
import com.alvevel.reading.classroom.ui.ClassDiscoverActivity;
import com.alvevel.reading.classroom.ui.ClassHeaderView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import stubserver.Server;
import stubserver.ServerState;

/** Finding, joining, creating and running groups and classes (Ms. Wang owns the seed's groups). */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    /**
     * The tests call host, follow, open and back on this instance, so it is an instance field
     * rather than a static one.
     */
    @Rule
    public final Screens screens = new Screens();

    /** The group as the app loads it from the server (GroupManager), fresh each time. */
    private static GroupInfo fetch(long dialogId) throws Exception {
        // A one-element array, because the callback lambda may only capture effectively final
        // locals but still has to set the flag.
        boolean[] done = new boolean[1];
        // The callback only flips the flag; waitFor polls it, so the read below comes after the
        // server's answer.
        AppComponents.getGroupManager().fetchGroupMembers(dialogId, () -> done[0] = true);
        waitFor(() -> done[0]);
        // Read after the fetch completes, so the group reflects what the server holds now rather
        // than an earlier cached copy.
        return AppComponents.getGroupManager().getGroup(dialogId);
    }

    /** Another user's device: logs in to the stand-in and posts one request as that user; the answer's data. */
    private static JSONObject asAnotherUser(String phone, String password, String path, JSONObject body) throws Exception {
        // Logs in with area code 86 and the password hashed by PhoneUtil.hashPassword; the session
        // token is read from data.token.
        JSONObject login = post("/account/login", new JSONObject().put("area", "86").put("phone", phone)
                .put("pw", PhoneUtil.hashPassword(password)));
        // The token is put into the caller's body object, which is modified in place before it is
        // sent.
        JSONObject answer = post(path, body.put("token", login.getJSONObject("data").getString("token")));
        // A ret of 1 is the success mark; the whole answer is the assertion message, so a failure
        // shows the server's reply.
        assertEquals(answer.toString(), 1, answer.getInt("ret"));
        return answer.getJSONObject("data");
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        // Loopback address, the test server's port and Server.API_PREFIX, followed by the API
        // path, e.g. /account/login.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                + TestApplication.server().port() + Server.API_PREFIX + path).openConnection();
        connection.setRequestMethod("POST");
        // Output must be enabled before getOutputStream, or the body cannot be written.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // The whole body is read as UTF-8 JSON; on an HTTP error status getInputStream throws, so
        // the test fails there.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * A linear scan over the members; an empty member list gives false.
     */
    private static boolean hasMember(GroupInfo group, long uid) {
        for (UserInfo member : group.getMembers()) {
            if (member.getId() == uid) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchingFindsAClassByNameAndOpensItsPage() throws Exception {
        logIn("13800000002", "tom12345");
        Activity discover = screens.host();
        SearchClassActivity.openGroupSearch(discover);
        SearchClassActivity search = screens.follow(discover, SearchClassActivity.class);
        // Lower-case "1a" has to match "Class 1A", while "Reading Club" must not appear in the
        // results.
        type(search, R.id.etInput, "1a");
        waitFor(() -> shown(search, "Class 1A"));
        assertFalse(shown(search, "Reading Club"));

        tap(search, "Class 1A");
        GroupApplyActivity page = screens.follow(search, GroupApplyActivity.class);
        // 5002 is the seed class's dialog id; the default of 0 would mean the extra was never set.
        assertEquals(5002, page.getIntent().getLongExtra("dialog_id", 0));
    }

    @Test
    public void aVisitorAppliesToJoinAClass() throws Exception {
        logIn("13800000002", "tom12345");
        Activity link = screens.host();
        // Only the group id in the route tells the apply page which group to load.
        Router.getInstance().open(link, "/im/group/apply/5002");
        GroupApplyActivity page = screens.follow(link, GroupApplyActivity.class);
        // The page has loaded once both the group name and its owner's name are on screen.
        waitFor(() -> shown(page, "Class 1A") && shown(page, "Ms. Wang"));
        click(page, R.id.tvButton);

        // Waits for the toast, because it appears only after the server accepts the application.
        waitFor(() -> page.getString(R.string.im_apply_success_prompt).equals(ShadowToast.getTextOfLatestToast()));
        // Applying leaves the page open.
        assertFalse(page.isFinishing());
    }

    @Test
    public void aTeacherCreatesAClassWithNameDescriptionAndIcon() throws Exception {
        logIn("13800000003", "wang1234");
        Activity discover = screens.host();
        GroupCreateActivity.openCreate(discover);
        GroupCreateActivity form = screens.follow(discover, GroupCreateActivity.class);
        type(form, R.id.etTitle, "Class 2B");
        type(form, R.id.etDescription, "Stories after lunch");
        // the picker's answer for the icon cell (SelectLocalPicturesActivity, scene kInnerPhoto)
        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.jpg");
        Files.copy(new File("stubs/server/data/res/b2p1.jpg").toPath(), icon.toPath());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(icon.getPath());
        // Posting this event on the default EventBus takes the place of the picker's reply, which
        // the form receives as its icon.
        EnumValue selected = new EnumValue(ImageSelectSource.kInnerPhotoSelected);
        selected.setValue(picked);
        EventBus.getDefault().post(selected);
        click(form, R.id.tvButton);

        ClassCreateSuccessActivity created = screens.follow(form, ClassCreateSuccessActivity.class);
        GroupInfo group = (GroupInfo) created.getIntent().getSerializableExtra("group_data");
        // Each fetch reloads from the server, so the name and the class flag are read back from
        // the server rather than from the form.
        assertEquals("Class 2B", fetch(group.getDialogId()).getGroupName());
        assertTrue(fetch(group.getDialogId()).isClassGroup());
        // The form closes itself once the success screen is opened.
        assertTrue(form.isFinishing());

        // the class tab lists it under my classes, and a search finds it
        ClassDiscoverActivity classTab = screens.open(ClassDiscoverActivity.class, null);
        // The new class is expected inside the tab's ClassHeaderView, not just anywhere on the
        // screen.
        waitFor(() -> shown(AppSession.find(classTab, ClassHeaderView.class), "Class 2B"));
        SearchClassActivity.openGroupSearch(classTab);
        SearchClassActivity search = screens.follow(classTab, SearchClassActivity.class);
        type(search, R.id.etInput, "2b");
        waitFor(() -> shown(search, "Class 2B"));
    }

    @Test
    public void anApplicationReachesTheOwnerWhoLetsTheApplicantIn() throws Exception {
        // Tom's new class (made on his other device), which one joins with his approval only
        logIn("13800000002", "tom12345");
        // Created over the API with fast set to false; the askadd calls below then leave user 1004
        // outside the group until accepted, as the assertFalse checks.
        long dialogId = asAnotherUser("13800000002", "tom12345", "/im/group/create", new JSONObject()
                .put("name", "Tom's Club").put("gtype", 1).put("fast", false)).getJSONObject("info").getLong("dialogid");
        Activity host = screens.host();
        // The applications list is opened before any application exists, so it must pick them up
        // while it is open.
        Router.getInstance().open(host, "/im/messages/groupapply");
        GroupApplyMessageActivity applications = screens.follow(host, GroupApplyMessageActivity.class);
        asAnotherUser("13800000001", "lily1234", "/im/group/askadd", new JSONObject().put("dialogid", dialogId));
        asAnotherUser("13800000004", "amy12345", "/im/group/askadd", new JSONObject().put("dialogid", dialogId));

        // Both applicants are listed before anything is answered.
        waitFor(() -> shown(applications, "Amy") && shown(applications, "Lily"));
        // Tom turns Lily away on his other device: the list fetched after the next answer has no one
        asAnotherUser("13800000002", "tom12345", "/im/group/askop", new JSONObject().put("dialogid", dialogId)
                .put("opuids", new JSONArray().put(1001)).put("op", 2));
        // Still not a member: an application alone does not admit the applicant.
        assertFalse(ServerState.isMember(dialogId, 1004));
        // Accepting here answers the applicant still pending, since 1001 was already turned away
        // over the API.
        click(applications, R.id.tvAccept);
        // Both rows vanish: one was accepted, and the list fetched afterwards drops the one
        // rejected elsewhere.
        waitFor(() -> !shown(applications, "Amy") && !shown(applications, "Lily"));
        // Confirmed on the server through a fresh fetch, not only by the row disappearing.
        assertTrue(hasMember(fetch(dialogId), 1004));
    }

    @Test
    public void aClassChatOpenedByRouteBeforeItsGroupIsKnownShowsTheClass() throws Exception {
        logIn("13800000004", "amy12345");
        // Created by user 1003 with fast set to true, so the askadd below makes user 1004 a member
        // without approval.
        long dialogId = asAnotherUser("13800000003", "wang1234", "/im/group/create", new JSONObject()
                .put("name", "Class 3C").put("gtype", 1).put("fast", true)).getJSONObject("info").getLong("dialogid");
        asAnotherUser("13800000004", "amy12345", "/im/group/askadd", new JSONObject().put("dialogid", dialogId));
        Activity link = screens.host();
        // The route carries only the dialog id of a group this app has never loaded.
        Router.getInstance().open(link, "/im/chat/group/" + dialogId);
        ChatActivity chat = screens.follow(link, ChatActivity.class);

        // The homework label proves the chat found out on its own that the group is a class.
        waitFor(() -> shown(chat, "Class 3C") && shown(chat, chat.getString(R.string.class_homework)));
    }

    @Test
    public void theOwnerRenamesAndMutesTheGroupFromItsInfoPage() throws Exception {
        logIn("13800000003", "wang1234");
        Activity chat = screens.host();
        // The info page is opened with the group as fetched from the server.
        GroupInfoActivity.openFromGroup(chat, fetch(5003));
        GroupInfoActivity info = screens.follow(chat, GroupInfoActivity.class);

        tap(info.findViewById(R.id.vgGroupName));
        GroupModifyNameActivity rename = screens.follow(info, GroupModifyNameActivity.class);
        type(rename, R.id.etName, "Book Nook");
        click(rename, R.id.btnCommit);
        // The rename screen finishes after the commit, so later checks see the saved name.
        waitFor(rename::isFinishing);
        RadioButton mute = (RadioButton) info.findViewById(R.id.imvMute);
        // The group starts unmuted, so the tap below has to switch it on.
        assertFalse(mute.isChecked());
        tap(mute);
        waitFor(mute::isChecked);
        // the switch turns at the tap; the group is quiet once the server has answered
        waitFor(() -> AppComponents.getGroupManager().getGroup(5003).isQuiet());

        // A fresh reload confirms that both the new name and the mute were stored on the server.
        GroupInfo group = fetch(5003);
        assertEquals("Book Nook", group.getGroupName());
        assertTrue(group.isQuiet());
    }

    @Test
    public void theOwnerRemovesAMemberFromTheMemberList() throws Exception {
        logIn("13800000003", "wang1234");
        Activity info = screens.host();
        GroupMemberActivity.openByRoute(info, fetch(5003));
        GroupMemberActivity members = screens.follow(info, GroupMemberActivity.class);
        waitFor(() -> shown(members, "Tom"));
        // The right-hand navigation button comes first; the delete action is tapped after it.
        tap(members.findViewById(R.id.navBar).findViewById(R.id.vgRight));
        tap(members, members.getString(R.string.delete));

        // The removed member's row leaves the list once the removal is done.
        waitFor(() -> !shown(members, "Tom"));
        // the search works on the members left: a key typed and cleared does not bring Tom back
        type(members, R.id.etInput, "T");
        // Clearing the filter rebuilds the list from the members kept after the removal.
        type(members, R.id.etInput, "");
        // Lets pending main-thread work run, so the filtered list has been redrawn before it is
        // checked.
        Screens.idle();
        assertFalse(shown(members, "Tom"));
        // The server no longer lists 1002, while 1003, the owner signed in here, remains.
        assertFalse(hasMember(fetch(5003), 1002));
        assertTrue(hasMember(fetch(5003), 1003));
    }
}
