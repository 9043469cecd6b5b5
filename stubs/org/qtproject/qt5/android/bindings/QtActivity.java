// Stand-in for the activity of Qt's Android runtime, which is not rebuilt here. It holds the
// parameters that a subclass sets before onCreate and starts no native program.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
    public String APPLICATION_PARAMETERS = null;
}
