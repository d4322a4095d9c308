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
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.Screens;
import cn.obvalia.talk.ui.search.SearchClassActivity;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.weldalor.model.GroupInfo;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.ui.ClassCreateSuccessActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/** Finding, joining, creating and running groups and classes (Ms. Wang owns the seed's groups). */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    @Rule
    public final Screens screens = new Screens();

    /** The group as the app loads it from the server (GroupManager), fresh each time. */
    private static GroupInfo fetch(long dialogId) throws Exception {
        boolean[] done = new boolean[1];
        AppComponents.getMessageManager().fetchGroupMembers(dialogId, () -> done[0] = true);
        waitFor(() -> done[0]);
        return AppComponents.getMessageManager().getGroup(dialogId);
    }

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
        type(search, R.id.etInput, "1a");
        waitFor(() -> shown(search, "Class 1A"));
        assertFalse(shown(search, "Reading Club"));

        tap(search, "Class 1A");
        GroupApplyActivity page = screens.follow(search, GroupApplyActivity.class);
        assertEquals(5002, page.getIntent().getLongExtra("dialog_id", 0));
    }

    @Test
    public void aVisitorAppliesToJoinAClass() throws Exception {
        logIn("13800000002", "tom12345");
        Activity link = screens.host();
        Router.getInstance().open(link, "/im/group/apply/5002");
        GroupApplyActivity page = screens.follow(link, GroupApplyActivity.class);
        waitFor(() -> shown(page, "Class 1A") && shown(page, "Ms. Wang"));
        click(page, R.id.tvButton);

        waitFor(() -> page.getString(R.string.im_apply_success_prompt).equals(ShadowToast.getTextOfLatestToast()));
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
        EnumValue selected = new EnumValue(ImageSelectSource.kInnerPhotoSelected);
        selected.setValue(picked);
        EventBus.getDefault().post(selected);
        click(form, R.id.tvButton);

        ClassCreateSuccessActivity created = screens.follow(form, ClassCreateSuccessActivity.class);
        GroupInfo group = (GroupInfo) created.getIntent().getSerializableExtra("group_data");
        assertEquals("Class 2B", fetch(group.getDialogId()).getGroupName());
        assertTrue(fetch(group.getDialogId()).isClassGroup());
        assertTrue(form.isFinishing());
    }

    @Test
    public void theOwnerRenamesAndMutesTheGroupFromItsInfoPage() throws Exception {
        logIn("13800000003", "wang1234");
        Activity chat = screens.host();
        GroupInfoActivity.openFromGroup(chat, fetch(5003));
        GroupInfoActivity info = screens.follow(chat, GroupInfoActivity.class);

        tap(info.findViewById(R.id.vgGroupName));
        GroupModifyNameActivity rename = screens.follow(info, GroupModifyNameActivity.class);
        type(rename, R.id.etName, "Book Nook");
        click(rename, R.id.btnCommit);
        waitFor(rename::isFinishing);
        RadioButton mute = (RadioButton) info.findViewById(R.id.imvMute);
        assertFalse(mute.isChecked());
        tap(mute);
        waitFor(mute::isChecked);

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
        tap(members.findViewById(R.id.navBar).findViewById(R.id.vgRight));
        tap(members, members.getString(R.string.delete));

        waitFor(() -> !shown(members, "Tom"));
        assertFalse(hasMember(fetch(5003), 1002));
        assertTrue(hasMember(fetch(5003), 1003));
    }
}
