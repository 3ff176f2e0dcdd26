// Stand-in for Qt for Android's QtActivity (Qt's Java bindings are served by no package registry).
// In the real app it loads the Qt libraries and hosts the QML scene; here it is a plain Activity.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
