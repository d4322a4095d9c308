package cn.obvalia.talk.ui.utils;

/**
 * The screen a notification's intent asks the main activity to open (intent extra "ActivityType",
 * written by ChatManager and MessageNotifier).
 */
public class ActivityTypeHelper {

    private ActivityTypeHelper() {
    }

    public enum ActivityType {
        kChatActivity(2);

        private final int value;

        ActivityType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
