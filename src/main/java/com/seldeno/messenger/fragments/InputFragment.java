package com.seldeno.messenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

/**
 * Lets the user pick one value from a list, such as a specialty or a title. The picked value goes to the
 * host activity (an OnInputListener) with the list's title, and the host goes back to the screen before.
 */
public class InputFragment extends BaseActivityFragment {
    private static final String TAG = "InputFragment";

    /**
     * The host that receives the picked value.
     */
    public interface OnInputListener {
        /**
         * @param title The title of the list the value was picked from.
         * @param selection The picked value.
         */
        void onValueSubmitted(String title, String selection);
    }

    private String title;
    private String value;
    private ArrayList<String> options;

    public static InputFragment newInstance(String title, String value, ArrayList<String> options) {
        LogHelper.logDebug(TAG, "newInstance");
        InputFragment fragment = new InputFragment();
        Bundle args = new Bundle();
        args.putString("ARG_TITLE", title);
        args.putString("ARG_VALUE", value);
        args.putStringArrayList("ARG_OPTIONS", options != null ? options : new ArrayList<String>());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        title = args.getString("ARG_TITLE");
        value = args.getString("ARG_VALUE");
        options = args.getStringArrayList("ARG_OPTIONS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug(TAG, "onCreateView: %s", this);
        View view = inflater.inflate(R.layout.input_fragment, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.input_title);
        ListView listView = (ListView) view.findViewById(R.id.input_list);

        titleView.setText(title);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, options));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // check the current value
        int current = value != null ? options.indexOf(value) : -1;
        if (current != -1) {
            listView.setItemChecked(current, true);
            listView.setSelection(current);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                submitValue(options.get(position));
            }
        });
        return view;
    }

    private void submitValue(String selection) {
        if (!isAttachedAndActive()) {
            return;
        }
        if (getActivity() instanceof OnInputListener) {
            ((OnInputListener) getActivity()).onValueSubmitted(title, selection);
        }
        getParentFragmentManager().popBackStack();
    }
}
