/*
 * PreferenceFragmentCompat subclass that overrides a() with an empty body and adds nothing else.
 */
package com.zalnevio.psms.medanmp3;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a(){

    }
}
