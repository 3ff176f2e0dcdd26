/*
 * Forwards its launch intent to the QmlApi activity and then finishes. It starts that activity in
 * a new task if none exists, or hands the intent to the running instance.
 */
package com.alteria.nativecomponents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reusing the incoming intent keeps its action, data and extras; only the target class
        // changes.
        Intent intent = getIntent().setClass(this, QmlApi.class);
        if (!QmlApi.hasInstance()) {
            // The main activity is not running: start it with this intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
        } else {
            QmlApi.instance.onNewIntent(intent);

            // When the intent went to the running instance, a running SecureEditor is asked to
            // close via the close-request extra.
            if (JInterprocessService.isSmartOfficeRunning()) {
                Intent closeIntent = new Intent(Intent.ACTION_VIEW);
                closeIntent.setClassName(this, "com.alteria.secureoffice.SecureEditor");
                closeIntent.putExtra(JInterprocessService.PARAM_REQUEST_CLOSE, true);
                startActivity(closeIntent);
            }
        }

        finish();
    }
}
