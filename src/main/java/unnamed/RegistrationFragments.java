/*
 * Builds a help screen from the two arguments set by Companion.newInstance. With an e-mail address
 * it shows a message about that unknown address, and otherwise a general help message. The contact
 * button opens an e-mail app addressed to the support address from the resources, with a subject
 * and a body filled in with the address and institution name. The back button finishes the hosting
 * activity.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amsconnectapp.messenger.R;

/**
 * Help for a user who cannot sign in (an e-mail address that no institution knows, or trouble with a
 * sign-in step): says what to do and lets the user write to support.
 */
public final class RegistrationFragments extends BaseFragment {

    public static final class Companion {
        private Companion() {
        }

        public RegistrationFragments newInstance(String emailAddress, String institutionName) {
            RegistrationFragments fragment = new RegistrationFragments();
            Bundle args = new Bundle();
            args.putString(ARG_EMAIL_ADDRESS, emailAddress);
            args.putString(ARG_INSTITUTION_NAME, institutionName);
            // Arguments in the Bundle survive re-creation of the fragment by the system, unlike
            // fields set from a constructor.
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String ARG_EMAIL_ADDRESS = "ARG_EMAIL_ADDRESS";
    private static final String ARG_INSTITUTION_NAME = "ARG_INSTITUTION_NAME";

    private String emailAddress;
    private String institutionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was made without arguments, so it has to be
        // created through newInstance; either value may still be null.
        emailAddress = requireArguments().getString(ARG_EMAIL_ADDRESS);
        institutionName = requireArguments().getString(ARG_INSTITUTION_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_registration, container, false);

        TextView messageText = view.findViewById(R.id.boot_registration_message);
        Button contactButton = view.findViewById(R.id.boot_registration_contact_button);
        Button backButton = view.findViewById(R.id.boot_registration_back_button);

        // isEmpty covers both null and "", so either case falls back to the general message.
        if (!TextUtils.isEmpty(emailAddress)) {
            messageText.setText(getString(R.string.boot_registration_unknown_email_message, emailAddress));
        } else {
            messageText.setText(R.string.boot_registration_help_message);
        }
        contactButton.setOnClickListener(v -> contactSupport());
        backButton.setOnClickListener(v -> requireActivity().finish());
        return view;
    }

    private void contactSupport() {
        String body = getString(R.string.boot_registration_email_body,
                emailAddress != null ? emailAddress : "", institutionName != null ? institutionName : "");
        // ACTION_SENDTO with a mailto: URI is answered only by apps that handle e-mail addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.boot_help_support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.boot_registration_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showError(R.string.boot_registration_no_email_app_error, true);
        }
    }
}
