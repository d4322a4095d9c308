/*
 * Stand-in for the Meiqia customer-service SDK's conversation screen (com.meiqia.meiqiasdk, not on
 * a public registry). The Meiqia service is not reached: the screen closes at once with
 * RESULT_CANCELED, as when the customer leaves without starting a conversation.
 */
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;

public class MQConversationActivity extends Activity {
    public static final String EXTRA_CUSTOMIZED_ID = "customizedId";
    public static final String EXTRA_CLIENT_INFO = "clientInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
