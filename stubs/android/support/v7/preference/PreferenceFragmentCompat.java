// Stand-in for the support preference library (preference-v7, not served): a support Fragment whose
// creation calls a(), the one member the app overrides (its obfuscated onCreatePreferences).
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
