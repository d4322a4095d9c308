package cn.cydevex.data.base;

/**
 * Editing the note name (remark) a user gives another user.
 */
public class NoteNameModifier {
    /**
     * Told when an edit ends: success, whether a change of the note name was asked for, and the
     * note name now in force.
     */
    public interface OnModifyListener {
        void onModifyFinish(boolean success, boolean requestModifyNoteName, String noteName);
    }
}
