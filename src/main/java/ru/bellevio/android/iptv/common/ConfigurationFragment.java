/*
 * Runs an import or export job once, when the fragment is first created, and shows its result in a
 * plain TextView. Subclasses give the job and the failure string; the result text survives
 * re-creation through the saved state, so rotating the screen never runs the job again.
 */
package ru.bellevio.android.iptv.common;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;

import ke.mahiaini.android.iptv.pro.R;
import ru.bellevio.android.iptv.common.provider.IptvContract;

/**
 * Base of the import and export screens: runs the job once on the file given as the "_uri"
 * argument and shows its outcome as text.
 */
public abstract class ConfigurationFragment extends Fragment {

    private CharSequence message;

    /** The channel preferences by name and by URL, as one row set. */
    static Uri preferencesUri() {
        return IptvContract.uris.importExportUri();
    }

    /** Runs the job on the file and returns the outcome to show. */
    protected abstract String run(ContentResolver resolver, Uri file) throws IOException;

    /** The message for a failure, taking its reason. */
    protected abstract int failureMessage();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            message = savedInstanceState.getCharSequence("message");
            return;
        }
        final Uri file = requireArguments().getParcelable("_uri");
        try {
            // A missing file becomes a failure message with the no-file reason rather than an
            // exception.
            message = file == null ? getString(failureMessage(), getString(R.string.config_no_file))
                    : run(requireContext().getContentResolver(), file);
        } catch (IOException | RuntimeException e) {
            message = getString(failureMessage(), e.getMessage());
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final TextView view = new TextView(inflater.getContext());
        view.setText(message);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("message", message);
    }
}
